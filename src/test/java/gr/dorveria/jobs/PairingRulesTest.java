/*
 * Checks how pairing fails, reusing PairingJobsTest's helpers: an unknown or foreign barcode at
 * the scanner, a refused location permission, and the board's Wi-Fi results on the setup screen.
 * scanner puts a test at the barcode scanner with chosen permissions refused, and connect gets it
 * past the connect popup with the phone joined to l2d-1002. status reads the device status line
 * that the assertions wait on. Results are checked in the UI texts and in AppRun.server()'s
 * device, board and log values.
 */
package gr.dorveria.jobs;

import static gr.dorveria.jobs.PairingJobsTest.joinWhenAsked;
import static gr.dorveria.jobs.PairingJobsTest.pairingTab;
import static gr.dorveria.jobs.PairingJobsTest.phoneSees;
import static gr.dorveria.jobs.PairingJobsTest.rows;
import static gr.dorveria.jobs.PairingJobsTest.scannerSees;
import static gr.dorveria.jobs.PairingJobsTest.wifiSetup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACBarcodeScan;
import gr.dorveria.bambasclient.activities.ACNavigation;
import gr.dorveria.bambasclient.activities.ACPopup;
import gr.dorveria.bambasclient.activities.ACPairingTutorial;
import gr.dorveria.bambasclient.activities.ACWifiList;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The rules the pairing jobs rest on: the barcode lookup's failures, the board's Wi-Fi answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingRulesTest {

    @Test
    public void scannerReportsAnUnknownBarcodeThenAnotherUsersDevice() throws Exception {
        run = new AppRun();
        // An unknown barcode makes the scanner show an AlertDialog, which is found as
        // Robolectric's latest dialog.
        scannerSees("5200000000097");
        scanner(run);
        run.until("the not-found dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog notFound = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The device was not found.", ((TextView) notFound.findViewById(android.R.id.message)).getText().toString());
        // OK scans again; now the camera sees another user's device.
        scannerSees("5200000000042");
        run.tap(notFound.getButton(DialogInterface.BUTTON_POSITIVE));
        run.await(ACPopup.class);
        scannerSees("5200000000059");
        assertEquals("[This device belongs to another user.] [OK]", run.answerPopup(R.id.bOK));
        assertEquals("1002", AppRun.server().device("DV1004", "owner"));
        // OK scans again; now the camera sees a free device.
        assertEquals("[The device was added. Do you want to connect it to your Wi-Fi now?] [No] [Yes]", run.answerPopup(R.id.bNo));
        assertEquals("1001", AppRun.server().device("DV1005", "owner"));
    }

    @Test
    public void scannerRefusedLocationLooksNothingUp() throws Exception {
        run = new AppRun();
        // Fine location is denied in the shadow app before the scanner opens, so the scanner
        // requests it. A denied answer returns to navigation, and after 500 ms the server log has
        // no SEL_ALL_BY_BARCODE entry and DV1005's owner reads as empty.
        scannerSees("5200000000059");
        ACBarcodeScan scan = scanner(run, Manifest.permission.ACCESS_FINE_LOCATION);
        run.until("the permission question", () -> shadowOf(scan).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        run.await(ACNavigation.class);
        run.settle(500);
        assertFalse(AppRun.server().log().toString().contains("SEL_ALL_BY_BARCODE"));
        assertEquals("", AppRun.server().device("DV1005", "owner"));
    }

    @Test
    public void wifiListTellsWhyTheDeviceDidNotJoin() {
        run = new AppRun();
        phoneSees("l2d-1002", "HomeNet", "NeighbourNet");
        // A wrong password (with a '$', as Wi-Fi passwords have): the board fails, the app polls
        // its status until it gives up.
        ACWifiList wifi = connect(run, "HomeNet", "home$pass");
        run.until("the failure", () -> status(wifi).equals("The device could not connect to the network."));
        // The board ends at status 4 and keeps the values it was sent, with the '$' unchanged; the
        // log also shows the status request.
        assertEquals("4 HomeNet home$pass", AppRun.server().board("status") + " " + AppRun.server().board("ssid") + " "
                + AppRun.server().board("password"));
        assertTrue(AppRun.server().log().contains("<- /3 {action=3, wifistatus=true}"));
        // bBack closes the failed screen before a second setup is started for the same device.
        run.tap(R.id.bBack);
        run.until("the screen to close", wifi::isFinishing);
        // A network the phone sees but the board does not.
        ACWifiList again = connect(run, "NeighbourNet", "neighbour-1");
        run.until("the failure", () -> status(again).equals("The device could not find the network."));
        // A network the board cannot see leaves its status at 1.
        assertEquals("1", AppRun.server().board("status"));
        // The networks come back with a later scan, to pick another one.
        RecyclerView list = again.findViewById(R.id.recyclerViewWifis);
        // After the failure the list shows again and fills from a later scan.
        run.until("the networks again", () -> list.isShown() && rows(list).contains("HomeNet"));
    }

    @Test
    public void wifiListGivesUpWhenTheBoardDoesNotAnswer() throws Exception {
        run = new AppRun();
        // A free port is bound and released at once, and the board port property points there, so
        // no listener is expected on it. The board's status stays 0 because no request reaches it.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("dorveria.board.port", String.valueOf(closed.getLocalPort()));
        }
        phoneSees("l2d-1002", "HomeNet");
        ACWifiList wifi = connect(run, "HomeNet", "home-pass-1");
        run.until("the failure", () -> status(wifi).equals("The device could not connect to the network."));
        assertEquals("0", AppRun.server().board("status"));
    }

    private AppRun run;

    @After
    public void closeScreens() {
        System.clearProperty("dorveria.camera.image");
        AppRun.closeAll();
    }

    /** Logs in, opens the pairing tab, skips the tutorial and opens the scanner. */
    private static ACBarcodeScan scanner(AppRun run, String... refused) {
        // Only the permissions passed in are refused; with none passed, nothing is refused. CAMERA
        // is always granted.
        pairingTab(run);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(refused);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        run.tap(R.id.bCamera);
        run.await(ACPairingTutorial.class);
        run.tap(R.id.bSkip);
        run.await(ACNavigation.class);
        run.tap(R.id.bCamera);
        return run.await(ACBarcodeScan.class);
    }

    /** Opens DV1002's Wi-Fi setup, picks a network, types its password, confirms, joins the board. */
    private static ACWifiList connect(AppRun run, String ssid, String password) {
        // Each call starts a fresh ACWifiList for DV1002 and waits until the chosen network has a
        // row.
        ACWifiList wifi = (ACWifiList) run.start(wifiSetup("DV1002", "l2d-1002", "secret1002"));
        RecyclerView list = wifi.findViewById(R.id.recyclerViewWifis);
        run.until("the networks", () -> list.isShown() && rows(list).contains(ssid));
        // The index from rows maps the name to its child position.
        View row = list.getChildAt(rows(list).indexOf(ssid));
        run.tap(row.findViewById(R.id.rlMain));
        ((TextView) row.findViewById(R.id.edWifiPassword)).setText(password);
        run.tap(row.findViewById(R.id.bConnect));
        run.answerPopup(R.id.bYes);
        joinWhenAsked(run, "l2d-1002");
        return wifi;
    }

    /**
     * The device status line that the failure checks wait on.
     */
    private static String status(ACWifiList wifi) {
        return ((TextView) wifi.findViewById(R.id.tvDeviceStatus)).getText().toString();
    }
}
