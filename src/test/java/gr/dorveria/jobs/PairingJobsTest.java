/*
 * Drives the app's pairing screens end to end under Robolectric. Each test builds an AppRun and
 * reaches its start screen through the shared helpers (login, pairingTab, deviceDrawer). It then
 * taps, types and answers popups, and checks what AppRun.server() recorded for devices, the board
 * and its log. The phone side is set through shadows: the GPS provider, granted permissions, Wi-Fi
 * scan results, connection info, network callbacks, and a system property naming the PNG the
 * camera reads. The static helpers are reused by PairingRulesTest, and closeScreens resets the
 * camera property and closes every screen after each test.
 */
package gr.dorveria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACArduinoConnectToWifi;
import gr.dorveria.bambasclient.activities.ACArduinoWifiList;
import gr.dorveria.bambasclient.activities.ACBarcodeAdd;
import gr.dorveria.bambasclient.activities.ACBarcodeScan;
import gr.dorveria.bambasclient.activities.ACDevice;
import gr.dorveria.bambasclient.activities.ACIntro;
import gr.dorveria.bambasclient.activities.ACLogin;
import gr.dorveria.bambasclient.activities.ACNavigation;
import gr.dorveria.bambasclient.activities.ACPairingTutorial;
import gr.dorveria.bambasclient.activities.ACStatus;
import gr.dorveria.bambasclient.activities.ACWifiList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The pairing jobs, from the pairing tab (or the screen a job starts on), against the stand-in
 * server and its board. The phone's GPS, Wi-Fi, camera and permissions are the host's: set up here
 * through Robolectric; the camera stand-in shows the image named by dorveria.camera.image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingJobsTest {

    @Test
    public void pairingTabShowsTheTutorialOnceThenChecksGpsAndTheCamera() {
        run = new AppRun();
        ACNavigation nav = pairingTab(run);
        run.tap(R.id.bCamera);
        ACPairingTutorial tutorial = run.await(ACPairingTutorial.class);
        // The first tap on bCamera opens the tutorial, not the camera. Each of the four titles
        // must be on the current page before bNext moves on, and the last bNext returns to the
        // navigation screen.
        for (String title : new String[]{"Find the barcode", "Scan or type it", "Add the device", "Connect it"}) {
            assertTrue(title, AppRun.texts(tutorial).contains(title));
            run.tap(R.id.bNext);
        }
        run.await(ACNavigation.class);

        // With the GPS provider off, tapping bBarcode first asks for location. Yes leads to an
        // intent with the system location-settings action, which the test reads from
        // run.external().
        gps(false);
        run.tap(R.id.bBarcode);
        assertEquals("[Location (GPS) must be turned on.] [No] [Yes]", run.answerPopup(R.id.bYes));
        run.until("the location settings", () -> !run.external().isEmpty());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, run.external().get(0).getAction());
        // GPS is turned on there; back on the tab (which checks on every resume) the reminder that
        // came up meanwhile is dismissed.
        gps(true);
        run.answerPopup(R.id.bNo);
        run.await(ACNavigation.class);

        // On the second tap the tutorial is not shown again and the navigation screen requests
        // CAMERA. The grant is recorded in the shadow application, and the result is then
        // delivered by calling onRequestPermissionsResult directly with 0, the value of
        // PackageManager.PERMISSION_GRANTED.
        run.tap(R.id.bCamera);
        ShadowActivity.PermissionsRequest asked = shadowOf(nav).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        nav.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        // Back from the scanner and from the typing screen each returns to the tab, so all three
        // buttons are checked after the tutorial has been seen once.
        run.await(ACBarcodeScan.class).onBackPressed();
        run.await(ACNavigation.class);
        run.tap(R.id.bBarcode);
        run.await(ACBarcodeAdd.class).onBackPressed();
        run.await(ACNavigation.class);
        run.tap(R.id.bWifi);
        run.await(ACWifiList.class);
    }

    @Test
    public void scanningADeviceBarcodeClaimsItAndOpensItsWifiSetup() throws Exception {
        run = new AppRun();
        pairingTab(run);
        // The camera shows this barcode once the scanner opens. CAMERA is granted beforehand, so
        // after the tutorial is skipped the second tap goes straight to the scanner.
        scannerSees("5200000000028");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        run.tap(R.id.bCamera);
        run.await(ACPairingTutorial.class);
        run.tap(R.id.bSkip);
        run.await(ACNavigation.class);
        run.tap(R.id.bCamera);
        run.await(ACBarcodeScan.class);
        // After Yes, the server's owner value for DV1002 is 1001. The Wi-Fi list starts with the
        // device's ssid, mac, password, barcode and id as extras, which are joined with spaces so
        // one assert checks all five.
        assertEquals("[The device was added. Do you want to connect it to your Wi-Fi now?] [No] [Yes]", run.answerPopup(R.id.bYes));
        assertEquals("1001", AppRun.server().device("DV1002", "owner"));
        Bundle extras = run.await(ACWifiList.class).getIntent().getExtras();
        assertEquals("l2d-1002 a4:cf:12:00:10:02 secret1002 5200000000028 DV1002", extras.getString("ssid") + " "
                + extras.getString("mac") + " " + extras.getString("password") + " " + extras.getString("barcode")
                + " " + extras.getString("deviceid"));
    }

    @Test
    public void typingADeviceBarcodeClaimsIt() {
        run = new AppRun();
        pairingTab(run);
        run.tap(R.id.bBarcode);
        run.await(ACPairingTutorial.class);
        run.tap(R.id.bSkip);
        run.await(ACNavigation.class);
        run.tap(R.id.bBarcode);
        run.await(ACBarcodeAdd.class);
        // An empty field gives the fill-in popup first. After the barcode is typed the claim goes
        // through, and No returns to the tab without opening Wi-Fi setup.
        run.tap(R.id.bAdd);
        assertEquals("[Please fill in all the fields.] [OK]", run.answerPopup(R.id.bOK));
        run.type(R.id.edBarcode, "5200000000059");
        run.tap(R.id.bAdd);
        assertEquals("[The device was added. Do you want to connect it to your Wi-Fi now?] [No] [Yes]", run.answerPopup(R.id.bNo));
        run.await(ACNavigation.class);
        assertEquals("1001", AppRun.server().device("DV1005", "owner"));
    }

    @Test
    public void wifiListPutsTheDeviceOnAPickedNetwork() {
        run = new AppRun();
        // Four scan results give two rows: l2d-1002, the device's own access point named in the
        // intent, and the second HomeNet are both left out.
        phoneSees("l2d-1002", "HomeNet", "OfficeNet", "HomeNet");
        ACWifiList wifi = (ACWifiList) run.start(wifiSetup("DV1002", "l2d-1002", "secret1002"));
        RecyclerView list = wifi.findViewById(R.id.recyclerViewWifis);
        run.until("the networks", () -> list.isShown() && list.getChildCount() == 2);
        assertEquals("The device is available.", ((TextView) wifi.findViewById(R.id.tvDeviceAvailability)).getText().toString());
        // A later scan: one network gone, two new ones, none listed twice.
        phoneSees("l2d-1002", "OfficeNet", "Cafe Free WiFi", "NeighbourNet");
        // Once the new scan shows, settle(300) lets the list stop changing before it is read. The
        // rows are sorted because the check is about which names appear, not their order.
        run.until("the new networks", () -> rows(list).contains("NeighbourNet"));
        run.settle(300);
        List<String> rows = rows(list);
        Collections.sort(rows);
        assertEquals("[Cafe Free WiFi, NeighbourNet, OfficeNet]", rows.toString());

        // indexOf runs on a fresh rows(list), not on the sorted copy, so the name maps back to its
        // child position.
        View office = list.getChildAt(rows(list).indexOf("OfficeNet"));
        // Tapping rlMain opens the row, so its password field and connect button can be used; the
        // password is set on the view directly.
        run.tap(office.findViewById(R.id.rlMain));
        ((TextView) office.findViewById(R.id.edWifiPassword)).setText("office-pass-2");
        run.tap(office.findViewById(R.id.bConnect));
        assertEquals("[Connect the device to OfficeNet with the password office-pass-2?] [No] [Yes]", run.answerPopup(R.id.bYes));
        // The phone joins l2d-1002 when the app asks for a network. The board is then expected to
        // report status 3 with the chosen ssid and password, after which the screen finishes.
        joinWhenAsked(run, "l2d-1002");
        run.until("the board on OfficeNet", () -> "3".equals(AppRun.server().board("status")));
        assertEquals("OfficeNet office-pass-2", AppRun.server().board("ssid") + " " + AppRun.server().board("password"));
        run.until("the screen to close", wifi::isFinishing);
    }

    @Test
    public void deviceScreenListsTheBoardsNetworksAndConnectsIt() {
        run = new AppRun();
        deviceDrawer(run);
        // The board's three networks are listed in the board's own order, with no sorting, and
        // none are dropped.
        run.tap(R.id.bArduWifiSearch);
        RecyclerView list = run.await(ACArduinoWifiList.class).findViewById(R.id.recyclerViewShops);
        run.until("the board's networks", () -> list.getChildCount() == 3);
        assertEquals("[HomeNet, OfficeNet, Cafe Free WiFi]", rows(list).toString());
        // Picks HomeNet, types its password and connects. A toast announces the attempt, and the
        // board ends at status 3 holding those values.
        run.tap(list.getChildAt(0).findViewById(R.id.rlMain));
        run.type(R.id.edWifiPassword, "home-pass-1");
        run.tap(R.id.bConnect);
        assertEquals("Trying to connect: HomeNet", ShadowToast.getTextOfLatestToast());
        run.until("the board on HomeNet", () -> "3".equals(AppRun.server().board("status")));
        assertEquals("HomeNet home-pass-1", AppRun.server().board("ssid") + " " + AppRun.server().board("password"));
    }

    @Test
    public void connectScreenSendsThePasswordToTheBoard() {
        run = new AppRun();
        // The ssid extra fills the field with id edEmail. bLogin sends it together with the
        // password typed into edPassword.
        ACArduinoConnectToWifi screen = (ACArduinoConnectToWifi) run.start(new Intent(RuntimeEnvironment.getApplication(),
                ACArduinoConnectToWifi.class).putExtra("ssid", "HomeNet"));
        assertEquals("HomeNet", ((TextView) screen.findViewById(R.id.edEmail)).getText().toString());
        run.type(R.id.edPassword, "home-pass-1");
        run.tap(R.id.bLogin);
        assertEquals("Trying to connect: HomeNet", ShadowToast.getTextOfLatestToast());
        run.until("the board on HomeNet", () -> "3".equals(AppRun.server().board("status")));
        assertEquals("HomeNet home-pass-1", AppRun.server().board("ssid") + " " + AppRun.server().board("password"));
    }

    @Test
    public void statusScreenOpensTheBoardsNetworkList() {
        run = new AppRun();
        // ACStatus is started directly, without a login, and its bArduWifiSearch leads to the same
        // list of three networks.
        run.start(ACStatus.class);
        run.tap(R.id.bArduWifiSearch);
        RecyclerView list = run.await(ACArduinoWifiList.class).findViewById(R.id.recyclerViewShops);
        run.until("the board's networks", () -> list.getChildCount() == 3);
    }

    /** The board is asked; its answer closes the wait and is shown. */
    @Test
    public void deviceScreenWifiStatusButtonAsksTheBoard() {
        run = new AppRun();
        deviceDrawer(run);
        // The server logs the request as path /3 with action=3 and wifistatus=true. The board's
        // answer text appears in a popup, and OK returns to the device screen.
        run.tap(R.id.bArduWifiStatus);
        assertEquals("[Device status: σε αναμονή] [OK]", run.answerPopup(R.id.bOK));
        assertTrue(AppRun.server().log().contains("<- /3 {action=3, wifistatus=true}"));
        run.until("the device screen again", () -> run.current() instanceof ACDevice);
    }

    /**
     * The current test's driver, assigned first in every test.
     */
    private AppRun run;

    /** Closes what the test left open (the Wi-Fi setup screen runs a watchdog); the camera sees nothing again. */
    @After
    public void closeScreens() {
        // Cleared so a barcode image set in one test does not reach the camera in the next.
        System.clearProperty("dorveria.camera.image");
        AppRun.closeAll();
    }

    /** What the camera sees: a Code 128 barcode of this text, drawn by ZXing into a PNG file. */
    static void scannerSees(String barcode) throws Exception {
        // The image size is read back from the matrix rather than fixed at 400 by 160, because the
        // writer may make the matrix wider when the code needs more modules.
        BitMatrix matrix = new MultiFormatWriter().encode(barcode, BarcodeFormat.CODE_128, 400, 160);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Set bits are bars, drawn black on white.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // A temp file removed when the JVM exits; its path goes into the property the camera
        // reads.
        File file = File.createTempFile("barcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("dorveria.camera.image", file.getPath());
    }

    /** ACWifiList as the claim screens start it for a device. */
    static Intent wifiSetup(String id, String ssid, String secret) {
        // mac and barcode are left empty; only the device id, its access point name and its
        // password vary between calls.
        return new Intent(RuntimeEnvironment.getApplication(), ACWifiList.class).putExtra("ssid", ssid)
                .putExtra("mac", "").putExtra("password", secret).putExtra("barcode", "").putExtra("deviceid", id);
    }

    /** What the phone's Wi-Fi scan finds. */
    static void phoneSees(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            // Each result gets a BSSID ending in its index and a signal that drops by one per
            // position. For three names that gives -50, -51 and -52, all on 2412 MHz.
            results.add(ShadowScanResult.newInstance(ssids[i], "10:00:00:00:00:0" + i, "[WPA2-PSK-CCMP]", -50 - i, 2412));
        }
        // Sets the whole result list, which is how a later call stands for a new scan.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** The phone joins the device's access point once the app asks for that network. */
    static void joinWhenAsked(AppRun run, String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waits until the app has registered a network callback. The SSID is set before
        // onAvailable is called on every callback with network id 7, so code reading the
        // connection info at that point sees the device. idle then runs the work those callbacks
        // posted.
        run.until("a network request", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        run.idle();
    }

    /** The network names a list shows, in order. */
    static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children the RecyclerView has attached are read, in layout order.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvSSID)).getText().toString());
        }
        return names;
    }

    /**
     * Switches only the GPS provider, in the shadow LocationManager.
     */
    static void gps(boolean on) {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Logs in as the owner from the launcher, with GPS on and location and Wi-Fi access granted. */
    static ACNavigation login(AppRun run) {
        // GPS and the location and Wi-Fi permissions are set before launch, so the app finds them
        // already on.
        gps(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // The launcher goes through the intro, which is skipped, and then the login screen with
        // the owner's credentials.
        run.launch();
        run.await(ACIntro.class);
        run.tap(R.id.bSkip);
        run.await(ACLogin.class);
        run.type(R.id.edEmail, "owner@dorveria.test");
        run.type(R.id.edPassword, "Owner123");
        run.tap(R.id.bLogin);
        return run.await(ACNavigation.class);
    }

    /** Logs in and opens the pairing tab. */
    static ACNavigation pairingTab(AppRun run) {
        ACNavigation nav = login(run);
        ((TabLayout) nav.findViewById(R.id.navigation_tabs)).getTabAt(1).select();
        run.idle();
        return nav;
    }

    /** Logs in, opens the first device from the devices tab and its drawer. */
    private static void deviceDrawer(AppRun run) {
        login(run);
        // The list on the screen after login must hold two devices. The first is opened by a DOWN
        // and UP touch pair at the same time, at x=20 and the row's vertical middle.
        RecyclerView devices = run.current().findViewById(R.id.recyclerViewWifis);
        run.until("the devices", () -> devices.getChildCount() == 2);
        View row = devices.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        devices.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        devices.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, y, 0));
        ACDevice device = run.await(ACDevice.class);
        run.tap(R.id.bDrawer);
        // The drawer slides open over the frames the screen draws.
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 60 && !device.findViewById(R.id.bArduWifiStatus).isShown(); frame++) {
            device.getWindow().getDecorView().draw(new Canvas(screen));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        run.until("the drawer", () -> device.findViewById(R.id.bArduWifiStatus).isShown());
    }
}
