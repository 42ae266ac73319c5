/*
 * Drives the account screens through AppRun, a whole app run under Robolectric, and checks both
 * what the user sees and what reached the server. Each test types into fields, taps buttons and
 * reads back popups through submit, which taps a button, closes the popup that answers it with OK
 * and returns its text. Server effects are read from the server's log and account records. sent
 * looks for a received request on a path, and endSession ends the stored session from outside the
 * app with a direct HTTP call. Every test ends with closeScreens, so activities from one test do
 * not carry into the next.
 */
package gr.dorveria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.dalderia.types.Data;
import com.dalderia.types.Preferences;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACChangePass;
import gr.dorveria.bambasclient.activities.ACForgotPass;
import gr.dorveria.bambasclient.activities.ACForgotPassComplete;
import gr.dorveria.bambasclient.activities.ACForgotPassFindUser;
import gr.dorveria.bambasclient.activities.ACForgotPassSent;
import gr.dorveria.bambasclient.activities.ACLogin;
import gr.dorveria.bambasclient.activities.ACNavigation;
import gr.dorveria.bambasclient.activities.ACPopup;
import gr.dorveria.bambasclient.activities.ACRegister;
import gr.dorveria.bambasclient.activities.ACRegisterHere;
import gr.dorveria.bambasclient.activities.ACRegisterToken;
import gr.dorveria.bambasclient.activities.ACSplash;
import gr.dorveria.bambasclient.activities.fragments.ACSettings;
import gr.dorveria.bambasclient.datatables.AuthManager;
import gr.dorveria.bambasclient.datatables.ShutdownManager;
import gr.dorveria.bambasclient.datatables.StorageManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The rules the account jobs rest on: form checks, and what the server's message ids lead to. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Popup text for empty fields as answerPopup renders it, each piece in brackets. Shared by the
     * register, login, forgot password, activation, change password and register here checks.
     */
    private static final String MISSING = "[Please fill in all the fields.] [OK]";
    /**
     * Popup text for a confirmation that differs from the password. Used by register, forgot
     * password, activation and change password.
     */
    private static final String MISMATCH = "[The passwords do not match.] [OK]";

    /** Register: each check stops the form in order, and an e-mail the server knows is refused. */
    @Test
    public void registerChecksTheFormThenTheServerRefusesAKnownEmail() {
        AppRun run = new AppRun(true);
        AccountJobsTest.toLogin(run);
        run.tap(R.id.bStartRegister);
        run.await(ACRegister.class);
        // With every field empty the missing-fields check fires first, before any e-mail or
        // password check is reached.
        assertEquals(MISSING, submit(run, R.id.bRegister));
        run.type(R.id.edRegEmail, "owner@dorveria");
        run.type(R.id.edRegPassword, "New12345");
        run.type(R.id.edRegCPassword, "New12345");
        assertEquals("[The e-mail is not valid.] [OK]", submit(run, R.id.bRegister));
        run.type(R.id.edRegEmail, "owner@dorveria.test");
        // The confirmation is one character short, so the passwords differ while the e-mail now
        // passes.
        run.type(R.id.edRegCPassword, "New1234");
        assertEquals(MISMATCH, submit(run, R.id.bRegister));
        run.type(R.id.edRegCPassword, "New12345");
        assertEquals("[Please accept the terms of use.] [OK]", submit(run, R.id.bRegister));
        // The trailing space limits the match to exactly this path, so a "/auth/10" line would not
        // count. None of the four refusals above reached the server.
        assertFalse(sent("/auth/1 "));
        run.tap(R.id.cbAcceptTerms);
        // Only with the terms accepted does the form reach the server, which answers that the
        // e-mail already has an account.
        assertEquals("[You are already registered.] [OK]", submit(run, R.id.bRegister));
        run.await(ACRegister.class);
        // The owner's stored password is still the stored form of Owner123, so the refused
        // registration changed nothing on the server.
        assertEquals(StandInServer.storedPassword("Owner123"), AppRun.server().account("owner@dorveria.test", "password"));
    }

    /** Login: empty fields send nothing; SM_0x1000 marks the e-mail, SM_0x1007 the password. */
    @Test
    public void loginMarksTheFieldTheServerNames() {
        AppRun run = new AppRun(true);
        ACLogin login = AccountJobsTest.toLogin(run);
        assertEquals(MISSING, submit(run, R.id.bLogin));
        // Empty fields stop the form in the app, and no login request is logged.
        assertFalse(sent("/auth/0 "));
        TextInputLayout email = login.findViewById(R.id.text_input_email);
        TextInputLayout password = login.findViewById(R.id.text_input_password);

        run.type(R.id.edEmail, "nobody@dorveria.test");
        run.type(R.id.edPassword, "Owner123");
        assertEquals("[No account was found with this e-mail.] [OK]", submit(run, R.id.bLogin));
        // The server's refusal is also set as the error of the e-mail field alone, while the
        // password field stays clear.
        assertEquals("No account was found with this e-mail.", String.valueOf(email.getError()));
        assertNull(password.getError());

        run.type(R.id.edEmail, "owner@dorveria.test");
        run.type(R.id.edPassword, "Owner12");
        assertEquals("[The password is wrong.] [OK]", submit(run, R.id.bLogin));
        // With the other refusal the marks swap: the error is on the password and none is on the
        // e-mail, so each reply clears the other field's mark.
        assertEquals("The password is wrong.", String.valueOf(password.getError()));
        assertNull(email.getError());
        // After a refused attempt the login button is usable again.
        assertTrue(login.findViewById(R.id.bLogin).isEnabled());
    }

    /**
     * A session the server has ended leads to login: on reconnect (its login again is refused,
     * SM_0x1023, or a request with it, SM_0x1251), and on a request the user makes (SM_0x1251,
     * which logs out and forgets the session).
     */
    @Test
    public void anEndedSessionLeadsToLogin() throws IOException {
        AppRun run = new AppRun(true);
        loginAsOwner(run);
        endSession();
        // Robolectric's connectivity shadow lets the test take the network down and later bring it
        // back.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be put back once the app has seen itself offline.
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The network is restored only after the app no longer counts itself logged in, so it goes
        // through a reconnect with the session the server ended.
        run.until("the app offline", () -> !AuthManager.getInstance().getLoginInstance().isLoggedIn());
        shadowOf(cm).setActiveNetworkInfo(up);
        // On reconnect the app tries the ended session and lands on the login screen.
        run.await(ACLogin.class);

        run.type(R.id.edEmail, "owner@dorveria.test");
        run.type(R.id.edPassword, "Owner123");
        run.tap(R.id.bLogin);
        ACNavigation nav = run.await(ACNavigation.class);
        // The fresh session from the login just made is ended too, so the next request the user
        // makes meets a session the server no longer knows.
        endSession();
        View settings = settingsTab(run, nav);
        // Turning notifications off is the user's request here. Answering Yes at the popup lets it
        // go to the server.
        run.tap(settings.findViewById(R.id.swNotifications));
        run.answerPopup(R.id.bYes);
        run.await(ACLogin.class);
        // The app also sends a logout for the ended session, which the server logs as having no
        // such session.
        assertTrue(AppRun.server().log().contains("logout (no such session)"));
        // The stored login token is gone, so a later launch finds no session to reuse.
        assertNull(StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.LOGIN_TOKEN, String.class));
    }

    /** Forgot password: unknown e-mail (SM_0x1218) and a wrong code (SM_0x1220) stay; the new password is checked. */
    @Test
    public void forgotPasswordRefusalsAndChecks() {
        AppRun run = new AppRun(true);
        AccountJobsTest.toLogin(run);
        run.tap(R.id.bForgotPass);
        run.await(ACForgotPass.class);
        assertEquals(MISSING, submit(run, R.id.bRestorePass));
        run.type(R.id.edRestoreEmail, "nobody@dorveria.test");
        // An unknown e-mail is refused, and the user stays on the forgot-password screen.
        assertEquals("[No account was found for this e-mail.] [OK]", submit(run, R.id.bRestorePass));
        run.await(ACForgotPass.class);
        run.type(R.id.edRestoreEmail, "owner@dorveria.test");
        run.tap(R.id.bRestorePass);
        run.await(ACForgotPassSent.class);
        run.tap(R.id.bOpenMail);
        run.await(ACForgotPassFindUser.class);
        // A code the server never sent is refused, and the screen stays.
        run.type(R.id.edToken, "0000");
        assertEquals("[The code is not valid or has expired.] [OK]", submit(run, R.id.bSearch));
        run.await(ACForgotPassFindUser.class);
        // The real code is read from the mail line the server logs. The loop keeps the last such
        // line, so a code sent later wins. The code is the text after that line's last space.
        String code = null;
        for (String line : AppRun.server().log()) {
            if (line.startsWith("MAIL to owner@dorveria.test: reset token ")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        run.type(R.id.edToken, code);
        run.tap(R.id.bSearch);
        run.await(ACForgotPassComplete.class);
        // The new-password form runs the same empty and mismatch checks before anything is sent.
        assertEquals(MISSING, submit(run, R.id.bComplete));
        run.type(R.id.edPass, "Brand1234");
        run.type(R.id.edCPass, "Brand123");
        assertEquals(MISMATCH, submit(run, R.id.bComplete));
        // The owner's password is unchanged, since the mismatch stopped the form.
        assertEquals(StandInServer.storedPassword("Owner123"), AppRun.server().account("owner@dorveria.test", "password"));
    }

    /** Activation: empty and differing fields are stopped; a wrong code is refused (SM_0x1220). */
    @Test
    public void activationRefusesAWrongCode() {
        // The extra record seeds another account next to the usual ones. Logging in with it leads
        // to the register-here screen, not the main screen.
        AppRun run = new AppRun(true, "account|1010|late@dorveria.test|Late1234|0|0|32");
        AccountJobsTest.toLogin(run);
        run.type(R.id.edEmail, "late@dorveria.test");
        run.type(R.id.edPassword, "Late1234");
        run.tap(R.id.bLogin);
        run.await(ACRegisterHere.class);
        // A second run, made with false, is launched on its own and opens on the token screen,
        // where the account is activated.
        AppRun next = new AppRun(false);
        next.launch();
        next.await(ACRegisterToken.class);
        assertEquals(MISSING, submit(next, R.id.bRegister));
        next.type(R.id.edRegToken, "BADC0DE0");
        next.type(R.id.edRegPassword, "Late1234");
        next.type(R.id.edRegCPassword, "Late123");
        assertEquals(MISMATCH, submit(next, R.id.bRegister));
        next.type(R.id.edRegCPassword, "Late1234");
        // With matching passwords the code is checked by the server and refused, and the token
        // screen stays.
        assertEquals("[The code is not valid or has expired.] [OK]", submit(next, R.id.bRegister));
        next.await(ACRegisterToken.class);
        // The account is still not activated on the server.
        assertEquals("false", AppRun.server().account("late@dorveria.test", "activated"));
    }

    /** Change password: empty and differing fields send nothing. */
    @Test
    public void changePasswordChecksTheForm() {
        AppRun run = new AppRun(true);
        ACNavigation nav = loginAsOwner(run);
        settingsTab(run, nav);
        run.tap(R.id.bChangePassView);
        run.await(ACChangePass.class);
        // Only the old password is left empty, so the missing-fields check fires even with both
        // new fields filled.
        run.type(R.id.edPassword, "Next1234");
        run.type(R.id.edCPassword, "Next1234");
        assertEquals(MISSING, submit(run, R.id.bChangePass));
        run.type(R.id.edOldPassword, "Owner123");
        // The old password is now present, and the confirmation differs by one character.
        run.type(R.id.edCPassword, "Next123");
        assertEquals(MISMATCH, submit(run, R.id.bChangePass));
        // Neither refusal sent a change-password request.
        assertFalse(sent("/app/30 "));
    }

    /** Register here: no lookup under three letters; no address or missing details send nothing. */
    @Test
    public void registerHereChecksTheForm() {
        AppRun run = new AppRun(true, "account|1010|shop@dorveria.test|Shop1234|0|0|32");
        AccountJobsTest.toLogin(run);
        run.type(R.id.edEmail, "shop@dorveria.test");
        run.type(R.id.edPassword, "Shop1234");
        run.tap(R.id.bLogin);
        ACRegisterHere form = run.await(ACRegisterHere.class);
        run.type(R.id.edFirstname, "Eleni");
        run.type(R.id.edLastname, "Ioannou");
        run.type(R.id.edEmail, "shop@dorveria.test");
        run.type(R.id.edPhone, "2101234567");
        run.tap(R.id.bCompleteOrder);
        // On this form a missing address is reported as a toast, not a popup.
        assertEquals("Please fill in all the fields.", ShadowToast.getTextOfLatestToast());
        // The address field takes focus so that typing into it starts its lookup.
        form.findViewById(R.id.edAddress).requestFocus();
        run.type(R.id.edAddress, "Er");
        // Two letters are typed and 2500 ms are let pass, yet no /geo/0 request is logged.
        run.settle(2500);
        assertFalse(sent("/geo/0 "));
        run.type(R.id.edAddress, "Dimokratias");
        AutoCompleteTextView street = form.findViewById(R.id.edAddress);
        // Waits for the suggestion list to show while the form is still the current screen, which
        // means a lookup answered for the longer text.
        run.until("the suggestions", () -> street.isPopupShowing() && run.current() == form);
        // Selecting the first suggestion and completing fills the address as a user's pick would.
        street.setListSelection(0);
        street.performCompletion();
        // Clearing the phone leaves one field empty. With an address present, the popup check is
        // reached instead of the toast.
        run.type(R.id.edPhone, "");
        assertEquals(MISSING, submit(run, R.id.bCompleteOrder));
        // No request on /app/10 went out.
        assertFalse(sent("/app/10 "));
    }

    /** Notifications: turning them off asks first; No puts the switch back and sends nothing. */
    @Test
    public void keepingNotificationsOnSendsNothing() {
        AppRun run = new AppRun(true);
        ACNavigation nav = loginAsOwner(run);
        Switch notifications = settingsTab(run, nav).findViewById(R.id.swNotifications);
        // Tapping the checked switch starts turning notifications off, which asks first.
        run.tap(notifications);
        run.answerPopup(R.id.bNo);
        // Answering No flips the switch back to checked.
        run.until("the switch back on", notifications::isChecked);
        // A further 300 ms lets any late request reach the log before the checks.
        run.settle(300);
        // The account's options still hold "32", as seeded, so nothing was changed on the server.
        assertEquals("32", AppRun.server().account("owner@dorveria.test", "options"));
        assertFalse(sent("/app/30 "));
    }

    /** Google sign-in that did not complete shows why and sends no login. */
    @Test
    public void aCancelledGoogleSignInStaysOnLogin() {
        AppRun run = new AppRun(true);
        ACLogin login = AccountJobsTest.toLogin(run);
        // The sign-in button is a group, and its first child is the view that takes the tap.
        run.tap(((ViewGroup) login.findViewById(R.id.bGoogle_sign_in_button)).getChildAt(0));
        // The first intent the app sent outside itself is the sign-in request. It is answered as
        // cancelled with status 12501.
        Intent signIn = run.external().get(0);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        run.idle();
        // The popup shows the status code 12501 with an empty message after the colon.
        assertEquals("[Δεν ήταν δυνατή η σύνδεση με τον google λογαριασμό σας (12501: )] [OK]", run.answerPopup(R.id.bOK));
        run.await(ACLogin.class);
        assertFalse(sent("/auth/0 "));
    }

    /**
     * Without a device id the splash asks to exit (offline here, so the splash stays): No keeps
     * the app, Yes ends it. ShutdownManager would end the test's JVM (System.exit); created before
     * the run, it is one of the listeners a new run drops, so the app's own end shows instead.
     */
    @Test
    public void withoutADeviceIdTheSplashAsksToExit() {
        ShutdownManager.getInstance();
        // Two passes: yes = 0 answers No, and yes = 1 answers Yes.
        for (int yes = 0; yes <= 1; yes++) {
            AppRun run = new AppRun(true);
            // Removing the device id is what makes the splash ask to exit.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
            // With the server stopped the app is offline, so after No the splash has nowhere to go
            // and stays.
            AppRun.server().stop();
            run.launch();
            assertEquals("[Do you want to exit?] [No] [Yes]", run.answerPopup(yes == 1 ? R.id.bYes : R.id.bNo));
            if (yes == 0) {
                run.settle(300);
                assertTrue(run.current() instanceof ACSplash);
                // After No the process is still alive, as Robolectric's process shadow records.
                assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            }
        }
        // Only the Yes pass ends the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** A device id that can be read again once the splash asked to exit: No, and the stored session logs in. */
    @Test
    public void aDeviceIdReadLaterStillLogsIn() {
        // The first run leaves a stored session, which the second run, made with false, relies on
        // finding.
        loginAsOwner(new AppRun(true));
        AppRun next = new AppRun(false);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        next.launch();
        // Without a device id the launch stops at the exit popup.
        next.await(ACPopup.class);
        // The device id becomes readable again before the popup is answered.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
        // The popup may come back. Each time it is answered No, until the navigation screen shows
        // that the stored session logged in.
        next.until("the devices", () -> {
            if (next.current() instanceof ACPopup) {
                next.tap(R.id.bNo);
            }
            return next.current() instanceof ACNavigation;
        });
    }

    // ---------------------------------------------------------------- shared steps

    @After
    public void closeScreens() {
        // Closes what AppRun opened, so one test's screens do not remain for the next.
        AppRun.closeAll();
    }

    /**
     * Logs in with the owner account seeded for every run and waits for the main screen.
     */
    private static ACNavigation loginAsOwner(AppRun run) {
        AccountJobsTest.toLogin(run);
        run.type(R.id.edEmail, "owner@dorveria.test");
        run.type(R.id.edPassword, "Owner123");
        run.tap(R.id.bLogin);
        return run.await(ACNavigation.class);
    }

    /**
     * Selects the tab at index 3, lets the main looper run, and returns the view of the attached
     * ACSettings fragment. Throws AssertionError when there is none.
     */
    private static View settingsTab(AppRun run, ACNavigation nav) {
        ((TabLayout) nav.findViewById(R.id.navigation_tabs)).getTabAt(3).select();
        run.idle();
        for (Fragment f : nav.getSupportFragmentManager().getFragments()) {
            if (f instanceof ACSettings) return f.getView();
        }
        throw new AssertionError("no settings tab");
    }

    /** Taps the button and returns the popup that answers it, closing it with OK. */
    private static String submit(AppRun run, int button) {
        run.tap(button);
        return run.answerPopup(R.id.bOK);
    }

    /** Whether the server got a request on this path ("/auth/0 "). */
    private static boolean sent(String path) {
        // Received requests are logged with "<- " before the path. A path given with its trailing
        // space, such as "/auth/0 ", cannot match a longer one such as "/auth/01".
        return AppRun.server().log().stream().anyMatch(l -> l.startsWith("<- " + path));
    }

    /** The server ends the stored session, as a logout elsewhere would. */
    private static void endSession() throws IOException {
        // The session key as the app stored it after login.
        String session = (String) StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.LOGIN_TOKEN, String.class);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.server().port() + "/auth/3").openConnection();
        // setDoOutput makes HttpURLConnection send a POST, with the form body written just below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("sessionkey=" + session).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply. Anything other than 200 fails
        // the test here.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
