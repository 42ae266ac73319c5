/*
 * Drives the app's account flows end to end from its launcher with AppRun, each test against a
 * fresh server built from the data file. Steps are taps and typing on the screen on top; checks
 * read the server's log lines and account fields, the stored preferences, and the texts of screens
 * and popups. A second AppRun(false) in the same test acts as the app's next start: it resets the
 * process state but keeps the same server and the stored preferences, so what the first part left
 * behind is what the second part reads. The shared helpers near the end chain these steps, and
 * closeScreens ends every run's screens after each test.
 */
package gr.dorveria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalderia.types.Data;
import com.dalderia.types.Preferences;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.tabs.TabLayout;
import com.wx.wheelview.widget.WheelView;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACBarcodeScan;
import gr.dorveria.bambasclient.activities.ACChangePass;
import gr.dorveria.bambasclient.activities.ACForgotPass;
import gr.dorveria.bambasclient.activities.ACForgotPassComplete;
import gr.dorveria.bambasclient.activities.ACForgotPassFindUser;
import gr.dorveria.bambasclient.activities.ACForgotPassSent;
import gr.dorveria.bambasclient.activities.ACIntro;
import gr.dorveria.bambasclient.activities.ACLogin;
import gr.dorveria.bambasclient.activities.ACNavigation;
import gr.dorveria.bambasclient.activities.ACPairingTutorial;
import gr.dorveria.bambasclient.activities.ACRegister;
import gr.dorveria.bambasclient.activities.ACRegisterHere;
import gr.dorveria.bambasclient.activities.ACRegisterToken;
import gr.dorveria.bambasclient.activities.fragments.ACPairing;
import gr.dorveria.bambasclient.activities.fragments.ACSettings;
import gr.dorveria.bambasclient.activities.fragments.ACWebsite;
import gr.dorveria.bambasclient.datatables.StorageManager;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The account jobs, from the app's launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Job 1: splash, version check, intro (swipe, Next), login; the next start skips the intro. */
    @Test
    public void firstStartShowsTheIntroOnce() {
        // Starts a server from its data file; the launch runs the splash and version check before
        // the intro comes up.
        AppRun run = new AppRun(true);
        run.launch();
        ACIntro intro = run.await(ACIntro.class);
        // Server log lines starting with "<- " and a path record requests received; this one has
        // reached the server by the time the intro is on top.
        assertTrue(AppRun.server().log().stream().anyMatch(l -> l.startsWith("<- /app/17 ")));
        ViewPager pager = intro.findViewById(R.id.screen_viewpager);
        // One tab per intro page, pages 0 to 2: the swipe reaches page 1, the first Next page 2,
        // and Next on the last page opens login.
        assertEquals(3, ((TabLayout) intro.findViewById(R.id.tab_indicator)).getTabCount());
        assertTrue(run.describe().contains("[Welcome]"));
        swipeLeft(pager);
        // The pager settles onto the page through the looper, so the swipe alone does not change
        // the current item at once.
        run.until("the second page", () -> pager.getCurrentItem() == 1);
        run.tap(R.id.bNext);
        assertEquals(2, pager.getCurrentItem());
        run.tap(R.id.bNext);
        run.await(ACLogin.class);

        // A second run keeps the server and stored preferences but resets the rest, so this launch
        // must skip the intro and land on login.
        AppRun next = new AppRun(false);
        next.launch();
        next.await(ACLogin.class);
    }

    /** Job 2: a new account is created on the server, and the app returns to login. */
    @Test
    public void registerCreatesTheAccount() {
        AppRun run = new AppRun(true);
        toLogin(run);
        // The popup's texts, each TextView bracketed in screen order as AppRun.texts writes them.
        assertEquals("[We sent you an e-mail with a code.] [OK]", register(run, "new@dorveria.test", "New12345"));
        run.await(ACLogin.class);
        // The account stays not activated until its mailed token is used; the password is compared
        // in the form storedPassword gives.
        assertEquals("false", AppRun.server().account("new@dorveria.test", "activated"));
        assertEquals(StandInServer.storedPassword("New12345"), AppRun.server().account("new@dorveria.test", "password"));
        // mailed returns null when no mail line matched, so this shows an activation mail was
        // logged.
        assertNotNull(mailed("new@dorveria.test", "activation"));
    }

    /** Job 3: the next start of a not yet activated account asks for the mailed token. */
    @Test
    public void activateWithTheMailedTokenThenLogIn() {
        AppRun run = new AppRun(true);
        toLogin(run);
        register(run, "new@dorveria.test", "New12345");
        run.await(ACLogin.class);
        login(run, "new@dorveria.test", "New12345");
        // Logging in to the not yet activated account leads here instead of the tabs, so login
        // returned null.
        run.await(ACRegisterHere.class);

        AppRun next = new AppRun(false);
        next.launch();
        // The same server still holds the account as not activated, so the new start opens the
        // token screen.
        next.await(ACRegisterToken.class);
        next.type(R.id.edRegToken, mailed("new@dorveria.test", "activation"));
        next.type(R.id.edRegPassword, "New12345");
        next.type(R.id.edRegCPassword, "New12345");
        next.tap(R.id.bRegister);
        assertEquals("[Your account is activated. You can now log in.] [OK]", next.answerPopup(R.id.bOK));
        next.await(ACLogin.class);
        assertEquals("true", AppRun.server().account("new@dorveria.test", "activated"));
        login(next, "new@dorveria.test", "New12345");
        next.await(ACNavigation.class);
        // The tabs show before the app's own registration is answered, so the wait checks both the
        // screen and the server's registeredhere field.
        next.until("the app's own registration of the account", () -> next.current() instanceof ACNavigation
                && "true".equals(AppRun.server().account("new@dorveria.test", "registeredhere")));
    }

    /** Job 4: login opens the four tabs and loads the user's data, personal data and config. */
    @Test
    public void loginOpensTheTabsAndLoadsTheUsersData() {
        AppRun run = new AppRun(true);
        toLogin(run);
        // login returns null when anything but the tabs follows; a null here would end the test at
        // findViewById.
        ACNavigation nav = login(run, "owner@dorveria.test", "Owner123");
        TabLayout tabs = nav.findViewById(R.id.navigation_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Devices Add device Shop Settings", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText()
                + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        // The session the login stored; each request below must carry it as its sessionkey.
        String session = (String) StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.LOGIN_TOKEN, String.class);
        for (String request : new String[]{"/app/31 ", "/userinfo/0 ", "/userinfo/4 ", "/app/29 "}) {
            // The trailing space in each path keeps "/app/31 " from matching a longer path such as
            // "/app/310"; the loads go on after the tabs show, hence until.
            run.until(request, () -> AppRun.server().log().stream()
                    .anyMatch(l -> l.startsWith("<- " + request) && l.contains("sessionkey=" + session)));
        }
        assertEquals("owner@dorveria.test", text(tab(run, nav, 3, ACSettings.class), R.id.tvFullName));
    }

    /** Job 5: Google sign-in; the run plays Google and hands back an account with an id token. */
    @Test
    public void logInWithGoogle() {
        AppRun run = new AppRun(true);
        ACLogin screen = toLogin(run);
        // The tap goes to the button's first child. The sign-in intent's class begins with
        // com.google.android.gms., so AppRun.idle lists it in external instead of opening it.
        run.tap(((ViewGroup) screen.findViewById(R.id.bGoogle_sign_in_button)).getChildAt(0));
        Intent signIn = run.external().get(0);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("g-1", "maria@gmail.example",
                "maria@gmail.example", "Maria", "Maria", "P", null, 4102444800L, "g-1", Collections.emptySet()));
        // Delivers the built account to the login screen as the sign-in screen's answer with
        // RESULT_OK, as Android would when that screen finishes.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, result);
        run.await(ACNavigation.class);
        // The login request carries authmethod=1, authtoken=1 and the Google address as its token;
        // the server then holds that account as activated.
        assertTrue(AppRun.server().log().stream().anyMatch(l -> l.startsWith("<- /auth/0 ")
                && l.contains("authmethod=1, authtoken=1, token=maria@gmail.example")));
        assertEquals("true", AppRun.server().account("maria@gmail.example", "activated"));
    }

    /** Job 6: the stored session logs in on the next start; a session the server refuses leads to login. */
    @Test
    public void theNextStartUsesTheStoredSession() {
        AppRun run = new AppRun(true);
        toLogin(run);
        login(run, "owner@dorveria.test", "Owner123");
        run.await(ACNavigation.class);

        AppRun next = new AppRun(false);
        // The stored token survives the reset, as resetProcess reads it back from preferences, so
        // this launch reaches the tabs without the login screen.
        next.launch();
        next.await(ACNavigation.class);
        // This time the request carries authtoken=0, unlike the Google login's authtoken=1.
        assertTrue(AppRun.server().log().stream().anyMatch(l -> l.startsWith("<- /auth/0 ") && l.contains("authmethod=1, authtoken=0")));

        // A fresh server from the data file, which refuses the stored session, so this launch ends
        // on login.
        AppRun expired = new AppRun(true);
        expired.launch();
        expired.await(ACLogin.class);
    }

    /** Job 7: register here after a login whose account is not registered: city, street lookup, form. */
    @Test
    public void registerHereWithALookedUpAddress() {
        // The added line goes after the data file's lines and replaces an earlier one of its kind;
        // it gives an account that logs in but is not registered here.
        AppRun run = new AppRun(true, "account|1010|shop@dorveria.test|Shop1234|0|0|32");
        toLogin(run);
        login(run, "shop@dorveria.test", "Shop1234");
        ACRegisterHere form = run.await(ACRegisterHere.class);
        ((Spinner) form.findViewById(R.id.spCities)).setSelection(0);
        AutoCompleteTextView street = form.findViewById(R.id.edAddress);
        // An AutoCompleteTextView shows its suggestion list only while it has focus.
        street.requestFocus();
        run.type(R.id.edAddress, "Erm");
        // Checking current() makes sure no other screen covered the form while the look-up ran.
        run.until("the suggestions", () -> street.isPopupShowing() && run.current() == form);
        assertEquals(1, street.getAdapter().getCount());
        assertEquals("Ermou 40, ΑΘΗΝΑ", street.getAdapter().getItem(0));
        street.setListSelection(0);
        // Completes with the first suggestion as a tap on it would; the idle lets the form fill in
        // the looked-up address, checked whole in the texts line.
        street.performCompletion();
        run.idle();
        assertEquals("[Your store's details] [City] [ΑΘΗΝΑ] [Ermou] [40] [10563] [Attiki] [Complete]", AppRun.texts(form));
        run.type(R.id.edFirstname, "Eleni");
        run.type(R.id.edLastname, "Ioannou");
        run.type(R.id.edEmail, "shop@dorveria.test");
        run.type(R.id.edPhone, "2101234567");
        run.tap(R.id.bCompleteOrder);
        run.until("the registration", () -> "true".equals(AppRun.server().account("shop@dorveria.test", "registeredhere")));
        // The server logs the address as street;number, then the city.
        assertTrue(AppRun.server().log().contains("registered here shop@dorveria.test at Ermou;40, ΑΘΗΝΑ"));
        // The form finishes only after the server's answer, hence until.
        run.until("the form closes", () -> form.isFinishing());
    }

    /** Job 8: forgot password, the mailed reset code, a new password, then login with it. */
    @Test
    public void resetTheForgottenPassword() {
        AppRun run = new AppRun(true);
        toLogin(run);
        run.tap(R.id.bForgotPass);
        run.await(ACForgotPass.class);
        run.type(R.id.edRestoreEmail, "owner@dorveria.test");
        run.tap(R.id.bRestorePass);
        run.await(ACForgotPassSent.class);
        run.tap(R.id.bOpenMail);
        run.await(ACForgotPassFindUser.class);
        // The last reset code mailed to this address; searching with it opens the screen that
        // takes the new password.
        run.type(R.id.edToken, mailed("owner@dorveria.test", "reset"));
        run.tap(R.id.bSearch);
        run.await(ACForgotPassComplete.class);
        run.type(R.id.edPass, "Brand1234");
        run.type(R.id.edCPass, "Brand1234");
        run.tap(R.id.bComplete);
        run.await(ACLogin.class);
        // Logging in with the new password and reaching the tabs shows the reset took effect on
        // the server.
        login(run, "owner@dorveria.test", "Brand1234");
        run.await(ACNavigation.class);
    }

    /** Job 9: change the password from settings, then log in with it. */
    @Test
    public void changeThePasswordFromSettings() {
        AppRun run = new AppRun(true);
        toLogin(run);
        ACNavigation nav = login(run, "owner@dorveria.test", "Owner123");
        tab(run, nav, 3, ACSettings.class);
        run.tap(R.id.bChangePassView);
        run.await(ACChangePass.class);
        run.type(R.id.edOldPassword, "Owner123");
        run.type(R.id.edPassword, "Next1234");
        run.type(R.id.edCPassword, "Next1234");
        run.tap(R.id.bChangePass);
        // A successful change closes its screen and returns to the tabs, where the toast confirms
        // it.
        run.await(ACNavigation.class);
        assertEquals("Updated.", ShadowToast.getTextOfLatestToast());
        run.tap(R.id.bLogout);
        // Logout asks first; Yes confirms it.
        run.answerPopup(R.id.bYes);
        run.await(ACLogin.class);
        login(run, "owner@dorveria.test", "Next1234");
        run.await(ACNavigation.class);
    }

    /** Job 10: the settings tab: name and address, notifications and language, then logout. */
    @Test
    public void settingsReachTheServerAndLogoutEndsTheSession() {
        AppRun run = new AppRun(true);
        toLogin(run);
        ACNavigation nav = login(run, "owner@dorveria.test", "Owner123");
        View settings = tab(run, nav, 3, ACSettings.class);
        assertEquals("owner@dorveria.test", text(settings, R.id.tvFullName));
        assertEquals("Dimokratias 12, Dytiki Makedonia, ΚΟΖΑΝΗ, 50100", text(settings, R.id.tvAddress));

        // Tapping the switch asks first; once confirmed, the account's options field on the server
        // becomes "0".
        run.tap(settings.findViewById(R.id.swNotifications));
        assertEquals("[Turn off notifications? You will no longer be alerted.] [No] [Yes]", run.answerPopup(R.id.bYes));
        run.until("notifications off", () -> "0".equals(AppRun.server().account("owner@dorveria.test", "options")));

        ((WheelView) settings.findViewById(R.id.wheelview)).setSelection(1);
        // With the wheel moved to index 1 and the change confirmed, the server's langid becomes
        // "1".
        run.tap(R.id.bChangeLang);
        assertEquals("[Change the language?] [No] [Yes]", run.answerPopup(R.id.bYes));
        run.until("Greek", () -> "1".equals(AppRun.server().account("owner@dorveria.test", "langid")));

        run.tap(R.id.bLogout);
        assertEquals("[Do you want to log out?] [No] [Yes]", run.answerPopup(R.id.bYes));
        run.await(ACLogin.class);
        assertTrue(AppRun.server().log().contains("logout owner@dorveria.test"));
        // Logout also removes the stored token, so a next start would not log in by itself.
        assertNull(StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.LOGIN_TOKEN, String.class));
    }

    /** Job 11: the website tab loads the shop's page. */
    @Test
    public void websiteTabOpensThePage() {
        AppRun run = new AppRun(true);
        toLogin(run);
        ACNavigation nav = login(run, "owner@dorveria.test", "Owner123");
        WebView web = tab(run, nav, 2, ACWebsite.class).findViewById(R.id.webView);
        // The page loads after the tab shows, so the wait polls the WebView shadow's last loaded
        // URL.
        run.until("the page", () -> "https://www.frozenshop.example/".equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(web.isShown());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    /** Job 12: the connection mark shows while the network is down (on the scanner screen, which has it). */
    @Test
    public void connectionMarkFollowsTheNetwork() {
        AppRun run = new AppRun(true);
        Context app = RuntimeEnvironment.getApplication();
        // GPS is on and the camera allowed before the flow starts, so the pairing and scanner
        // screens find both.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        toLogin(run);
        ACNavigation nav = login(run, "owner@dorveria.test", "Owner123");
        tab(run, nav, 1, ACPairing.class);
        // The first camera tap shows the tutorial; skipping returns to the tabs, and the second
        // tap opens the scanner.
        run.tap(R.id.bCamera);
        run.await(ACPairingTutorial.class);
        run.tap(R.id.bSkip);
        run.await(ACNavigation.class);
        run.tap(R.id.bCamera);
        View mark = run.await(ACBarcodeScan.class).findViewById(R.id.ivWifiStatus);
        assertEquals(View.GONE, mark.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept to be restored later; each until waits for the app to
        // notice a change.
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        run.until("the mark", () -> mark.getVisibility() == View.VISIBLE);
        shadowOf(cm).setActiveNetworkInfo(up);
        run.until("no mark", () -> mark.getVisibility() == View.GONE);
    }

    // ---------------------------------------------------------------- shared steps

    @After
    public void closeScreens() {
        // Ends the screens of every run of the test, second runs included, so their timers stop
        // before the next test's server starts.
        AppRun.closeAll();
    }

    /** From the launcher through the intro's Skip to the login screen. */
    static ACLogin toLogin(AppRun run) {
        // Needs a start that shows the intro; a start that skips it would time out in await.
        run.launch();
        run.await(ACIntro.class);
        run.tap(R.id.bSkip);
        return run.await(ACLogin.class);
    }

    /** Logs in on the login screen; returns the screen that follows when it is the tabs, else null. */
    private static ACNavigation login(AppRun run, String email, String password) {
        run.type(R.id.edEmail, email);
        run.type(R.id.edPassword, password);
        run.tap(R.id.bLogin);
        // The wait ends once anything else is on top, a popup included, in which case login
        // returns null.
        run.until("the screen after login", () -> !(run.current() instanceof ACLogin));
        return run.current() instanceof ACNavigation ? (ACNavigation) run.current() : null;
    }

    /** Registers from the login screen, with the terms accepted; returns the server's message. */
    private static String register(AppRun run, String email, String password) {
        // Needs the login screen on top; the terms checkbox is ticked by a tap like any other
        // view.
        run.tap(R.id.bStartRegister);
        run.await(ACRegister.class);
        run.type(R.id.edRegEmail, email);
        run.type(R.id.edRegPassword, password);
        run.type(R.id.edRegCPassword, password);
        run.tap(R.id.cbAcceptTerms);
        run.tap(R.id.bRegister);
        return run.answerPopup(R.id.bOK);
    }

    /** Selects a tab of the navigation screen and returns its page's view. */
    private static View tab(AppRun run, ACNavigation nav, int index, Class<? extends Fragment> page) {
        ((TabLayout) nav.findViewById(R.id.navigation_tabs)).getTabAt(index).select();
        // The idle lets the pager create the selected page before the fragments are searched.
        run.idle();
        ViewPager pager = nav.findViewById(R.id.navigation_viewpager);
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the
            // tag picks the page at index and not another of the same class.
            if (page.isInstance(f) && ("android:switcher:" + pager.getId() + ":" + index).equals(f.getTag())) {
                return f.getView();
            }
        }
        // Fails the test when no fragment of that class sits at that position.
        throw new AssertionError("no page " + index);
    }

    /** The last token the server mailed to this address ("activation" or "reset"). */
    private static String mailed(String email, String kind) {
        String token = null;
        for (String line : AppRun.server().log()) {
            // Later lines overwrite earlier ones, so the last matching mail wins; the token is the
            // text after the last space.
            if (line.startsWith("MAIL to " + email + ": " + kind + " token ")) {
                token = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        // null when no mail line matched.
        return token;
    }

    private static String text(View page, int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** A finger moving from right to left over the view. */
    private static void swipeLeft(View view) {
        long start = SystemClock.uptimeMillis();
        // Starts 10 pixels inside the right edge at mid height; ten moves each go a further
        // fifteenth of the width left, ending two thirds of the width over: for a 1080-pixel view,
        // 1070 down to 350 in steps of 72.
        float y = view.getHeight() / 2f;
        float x = view.getWidth() - 10;
        // Down, moves and up share one down time, as events of a single gesture do.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Advancing the looper clock 10 ms between moves gives the events real time stamps, so
            // the pager can measure the fling's speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - i * view.getWidth() / 15f, y, 0));
        }
        // The finger lifts where the tenth move ended, since ten fifteenths equal two thirds.
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - view.getWidth() * 2 / 3f, y, 0));
        // A second on the looper lets the pager finish scrolling to the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
