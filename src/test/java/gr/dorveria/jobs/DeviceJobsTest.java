/*
 * Drives the device screens end to end: each test launches the app through AppRun, logs in as the
 * owner, and works the device list, a device's screen, its drawer sheets, the temperature report
 * and push notifications. The helpers build on each other: devicesTab logs in and returns the
 * list, openDevice taps a row and waits for data, and sheet opens the drawer and then one of its
 * fragments. Input is plain MotionEvents sent to views, and frames advances the clock and draws so
 * that animations finish. Results are read from view texts, from backgrounds, and from the
 * server's log and device records. PdfWriter replaces PdfDocument's native calls for the report
 * test.
 */
package gr.dorveria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.firebase.messaging.RemoteMessage;
import com.wx.wheelview.widget.WheelView;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACDevice;
import gr.dorveria.bambasclient.activities.ACDeviceChangeBarcodeDev;
import gr.dorveria.bambasclient.activities.ACDeviceChangeImage;
import gr.dorveria.bambasclient.activities.ACDeviceChangeNickname;
import gr.dorveria.bambasclient.activities.ACIntro;
import gr.dorveria.bambasclient.activities.ACJewelOne;
import gr.dorveria.bambasclient.activities.ACLogin;
import gr.dorveria.bambasclient.activities.ACNavigation;
import gr.dorveria.bambasclient.activities.ACProductTemprature;
import gr.dorveria.bambasclient.activities.fragments.ACDeviceList;
import gr.dorveria.bambasclient.services.MessageReceiver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The device jobs, from the devices tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /** DV1001 as in the data file, with its maintenance time, online flag, signal and barcodedev given. */
    static String kitchenFridge(String maintenance, String online, String dbm, String barcodedev) {
        // Fields are joined with "|", and the four arguments land in the 12th, 13th, 15th and 18th
        // places. So kitchenFridge("8640000", "1", "-58", "-") gives the fridge record used in
        // nameADeviceOnFirstOpen.
        return "device|DV1001|5200000000011|DEVICE|l2d-1001|a4:cf:12:00:10:01|secret1001|up_205|100663297|-127|8|"
                + maintenance + "|" + online + "|HomeNet|" + dbm + "|1001|Kitchen fridge|" + barcodedev + "|-";
    }

    /**
     * The run of the current test; each test assigns a new one.
     */
    private AppRun run;

    @After
    public void closeScreens() {
        // Closes every screen AppRun opened, so the next test starts without them.
        AppRun.closeAll();
    }

    @Test
    public void devicesTabListsTheDevicesAndRefreshes() {
        run = new AppRun();
        RecyclerView list = devicesTab(run);
        // Each row reads as title, temperature and status mark, ended by "; ", in list order. Row
        // 0 is Kitchen fridge and row 1 is Jewel shop.
        assertEquals("Kitchen fridge 9.4 °C green; Jewel shop 12.9 °C green; ", rows(list));
        ACDeviceList tab = (ACDeviceList) findFragment(run, ACDeviceList.class);
        // The count before the pull, so the wait below needs exactly one more list request.
        int before = requests("SEL_ALL_BY_USERID");
        pullToRefresh(run, tab.getView().findViewById(R.id.swipe_container));
        // One more request and two rows again mean the list was fetched anew and redrawn.
        run.until("a new list", () -> requests("SEL_ALL_BY_USERID") == before + 1 && list.getChildCount() == 2);
    }

    @Test
    public void removeADevice() {
        run = new AppRun();
        RecyclerView list = devicesTab(run);
        // Row 1, the Jewel shop.
        View row = list.getChildAt(1);
        // The swipe starts 5 px in from the list's right edge, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 5;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of 60 px and a release 360 px to the left swipe the row open to show its
        // delete button.
        for (int i = 1; i <= 6; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x - 60 * i, y);
        }
        touch(list, MotionEvent.ACTION_UP, x - 360, y);
        View delete = row.findViewById(R.id.delete_task);
        // The button's centre in list coordinates is the row's left plus its parent's left plus
        // its own left, plus half its width. The tap is sent to the list at that point.
        float dx = row.getLeft() + ((View) delete.getParent()).getLeft() + delete.getLeft() + delete.getWidth() / 2f;
        tap(run, list, dx, y);
        assertEquals("[Remove Jewel shop from your devices?] [No] [Yes]", run.answerPopup(R.id.bYes));
        run.until("the list without it", () -> list.getChildCount() == 1 && rows(list).startsWith("Kitchen fridge "));
        // The device no longer has an owner on the server.
        assertEquals("", AppRun.server().device("DV1003", "owner"));
    }

    @Test
    public void openADevice() {
        run = new AppRun();
        ACDevice device = openDevice(run, 0);
        assertEquals("Kitchen fridge", text(device, R.id.tvDeviceName));
        assertEquals("9.4°C", text(device, R.id.tvTempValue));
        assertEquals("raw/up_205", image(device));
        assertEquals(View.VISIBLE, device.findViewById(R.id.tvNetwork).getVisibility());
        // Order: device, network, alarms and service. For this record only the service mark is
        // red.
        assertEquals("green green green red", mark(device, R.id.tvStatus) + " " + mark(device, R.id.tvStatusNetwork) + " "
                + mark(device, R.id.tvStatusAlarms) + " " + mark(device, R.id.tvStatusService));
        LineChart chart = device.findViewById(R.id.test_chart);
        run.tap(R.id.bYesterday);
        // Yesterday's chart holds 48 entries.
        run.until("yesterday's readings", () -> chart.getData() != null && chart.getData().getDataSets().get(0).getEntries().size() == 48);
        // While open, the device screen keeps asking the server for the device by its barcode.
        run.until("a live refresh", () -> requests("querydev=SEL_ALL_BY_BARCODE, querydata0=DV1001,") > 0);
    }

    @Test
    public void nameADeviceOnFirstOpen() {
        // The fridge has no barcodedev ("-"), and a second record for DV1003 is given as well.
        // Both devices ask for naming on first open.
        run = new AppRun(kitchenFridge("8640000", "1", "-58", "-"),
                "device|DV1003|5200000000035|JEWELONE|l2d-1003|a4:cf:12:00:10:03|secret1003|up_205|33554432|0|0|-3600|1|HomeNet|-71|1001|Jewel shop|-|-");
        RecyclerView list = devicesTab(run);
        tapRow(run, list, 0);
        ACDeviceChangeNickname nick = run.await(ACDeviceChangeNickname.class);
        // The naming screen also shows the barcode field on first open.
        assertEquals(View.VISIBLE, nick.findViewById(R.id.edBarcode).getVisibility());
        run.type(R.id.edNickName, "Cellar fridge");
        run.type(R.id.edBarcode, "FR-77");
        run.tap(R.id.bUpdate);
        // Both the nickname and the barcode reach the device record.
        run.until("saved", () -> "Cellar fridge".equals(AppRun.server().device("DV1001", "nickname"))
                && "FR-77".equals(AppRun.server().device("DV1001", "barcodedev")));
        // Back on the device screen, which is not asked for again.
        run.await(ACDevice.class);
        // 500 ms later the screen is still ACDevice, so the naming screen did not come back.
        run.settle(500);
        assertTrue(run.describe(), run.current() instanceof ACDevice);
        run.tap(R.id.bBack);
        run.await(ACNavigation.class);
        // Back on the list, both rows are shown again.
        run.until("the list", () -> list.getChildCount() == 2);
        // The second device also asks for naming, and after update opens ACJewelOne.
        tapRow(run, list, 1);
        run.await(ACDeviceChangeNickname.class);
        run.type(R.id.edBarcode, "JW-09");
        run.tap(R.id.bUpdate);
        run.await(ACJewelOne.class);
        run.settle(500);
        // ACJewelOne also stays after 500 ms.
        assertTrue(run.describe(), run.current() instanceof ACJewelOne);
    }

    @Test
    public void renameADevice() {
        run = new AppRun();
        ACDevice device = openDevice(run, 0);
        // First way to rename: the icon on the device screen.
        run.tap(R.id.ivChangeNickname);
        run.await(ACDeviceChangeNickname.class);
        run.type(R.id.edNickName, "Cellar fridge");
        run.tap(R.id.bUpdate);
        run.await(ACDevice.class);
        run.until("the new name", () -> text(device, R.id.tvDeviceName).equals("Cellar fridge"));
        assertEquals("Cellar fridge", AppRun.server().device("DV1001", "nickname"));
        // Second way to rename: the button in the settings sheet.
        View settings = sheet(run, R.id.rlSettings, "_fragmentDeviceSettings");
        run.tap(settings.findViewById(R.id.bChangeName));
        run.await(ACDeviceChangeNickname.class);
        run.type(R.id.edNickName, "Milk fridge");
        run.tap(R.id.bUpdate);
        run.until("the new name", () -> text(device, R.id.tvDeviceName).equals("Milk fridge"));
        // The barcode screen is started directly, with the extras it reads: the device id, its
        // name and its current barcode.
        run.start(new Intent(device, ACDeviceChangeBarcodeDev.class).putExtra("deviceid", "DV1001")
                .putExtra("devicename", "Milk fridge").putExtra("barcodedev", "FR-01"));
        run.type(R.id.edBarcode, "FR-02");
        run.tap(R.id.bUpdate);
        run.await(ACDevice.class);
        // The new barcode is saved on the server.
        assertEquals("FR-02", AppRun.server().device("DV1001", "barcodedev"));
    }

    @Test
    public void changeTheDeviceImage() {
        run = new AppRun();
        ACDevice device = openDevice(run, 0);
        run.tap(R.id.product1);
        ACDeviceChangeImage screen = run.await(ACDeviceChangeImage.class);
        RecyclerView grid = screen.findViewById(R.id.listImages);
        // The grid loads its images after the screen opens.
        run.until("the images", () -> grid.getChildCount() > 0);
        // Scrolling to the last item lays it out, so getChildAt finds it as the last child.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        run.idle();
        View last = grid.getChildAt(grid.getChildCount() - 1);
        // The laid-out rows end with the last three images, each followed by its Select button.
        assertTrue(texts(grid), texts(grid).endsWith("[UP_205] [Select] [UP_206] [Select] [UP_207] [Select] "));
        assertEquals("UP_207", text(last, R.id.tvImageName));
        run.tap(last.findViewById(R.id.bUpdateImage));
        run.await(ACDevice.class);
        // The server stores the lower-case id, and the screen shows raw/up_207.
        assertEquals("up_207", AppRun.server().device("DV1001", "imageid"));
        assertEquals("raw/up_207", image(device));
    }

    @Test
    public void setTheAlarmLimit() {
        run = new AppRun();
        ACDevice device = openDevice(run, 0);
        ((WheelView<?>) device.findViewById(R.id.wheelview)).setSelection(10);
        run.tap(R.id.bAlarmUpdate);
        assertEquals("[Temperature notifications] [OK]", run.answerPopup(R.id.bOK));
        assertEquals("5", AppRun.server().device("DV1001", "alarmmax"));

        View field = device.findViewById(R.id.edAlarmTo1);
        // A down and an up on the field open ACProductTemprature, where the limit is typed.
        touch(field, MotionEvent.ACTION_DOWN, 5, 5);
        touch(field, MotionEvent.ACTION_UP, 5, 5);
        run.idle();
        run.await(ACProductTemprature.class);
        run.type(R.id.edAlarmTo1, "3");
        run.tap(R.id.bUpdateTemp);
        run.until("alarm 3", () -> "3".equals(AppRun.server().device("DV1001", "alarmmax")));
        assertEquals("[Temperature notifications] [OK]", run.answerPopup(R.id.bOK));
        run.tap(R.id.bBack);
        run.await(ACDevice.class);

        View alarms = sheet(run, R.id.rlAlarms, "_fragmentDeviceAlarms");
        // The alarms sheet shows the limit set on the temperature screen.
        assertEquals("3 C°", text(alarms, R.id.tvAlarmMax));
        RecyclerView history = alarms.findViewById(R.id.listAlarmHistory);
        // The history has three rows: the first is a temperature alarm, and one carries 9.40.
        run.until("the alarm history", () -> rowCount(history) == 3);
        assertTrue(texts(history), texts(history).startsWith("[TEMPERATURE] ") && texts(history).contains("[9.40] [TEMPERATURE] "));
        run.tap(alarms.findViewById(R.id.bUpdateAlarm));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(16);
        run.tap(picker.findViewById(R.id.button2));
        assertEquals("[Temperature notifications] [OK]", run.answerPopup(R.id.bOK));
        assertEquals("6 C°", text(alarms, R.id.tvAlarmMax));
        assertEquals("6", AppRun.server().device("DV1001", "alarmmax"));
        run.tap(alarms.findViewById(R.id.bClose));

        run.tap(R.id.swNotifications);
        // Turning notifications off sets the device options to 33554433. The alarm mark then turns
        // red and the update button is disabled.
        run.until("notifications off", () -> "33554433".equals(AppRun.server().device("DV1001", "options")));
        run.until("the alarm mark red", () -> mark(device, R.id.tvStatusAlarms).equals("red"));
        assertTrue(!device.findViewById(R.id.bAlarmUpdate).isEnabled());
    }

    @Test
    public void drawerSheets() {
        // Maintenance -3600, barcodedev FR-01, and a name with "$", which must show as written in
        // the reset popup.
        run = new AppRun(kitchenFridge("-3600", "1", "-58", "FR-01").replace("Kitchen fridge", "Bar $5 fridge"));
        openDevice(run, 0);
        View network = sheet(run, R.id.rlNetwork, "_fragmentDeviceNetwork");
        // Network sheet texts in order: -58 dBm shows as 84%.
        assertEquals("[Network] [Close] [HomeNet] [84%] [Configure Wi-Fi] ", texts(network));
        run.tap(network.findViewById(R.id.bClose));

        View service = sheet(run, R.id.rlService, "_fragmentDeviceServices");
        // With maintenance -3600 nothing is scheduled.
        assertEquals("No maintenance is scheduled.", text(service, R.id.tvNextMaintenance));
        run.tap(service.findViewById(R.id.bMaintenance));
        // The service dialog's neutral button marks maintenance as done, which hides the button.
        run.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        run.until("maintenance done", () -> service.findViewById(R.id.bMaintenance).getVisibility() == View.GONE);
        // The new maintenance value must be above 15552000 - 60.
        assertTrue(Integer.parseInt(AppRun.server().device("DV1001", "maintenance")) > 15552000 - 60);
        run.tap(service.findViewById(R.id.swNotifications));
        // Maintenance notifications on set options to 234881025.
        run.until("maintenance notifications on", () -> "234881025".equals(AppRun.server().device("DV1001", "options")));
        run.tap(service.findViewById(R.id.bClose));

        View settings = sheet(run, R.id.rlSettings, "_fragmentDeviceSettings");
        run.tap(settings.findViewById(R.id.swNotifications));
        // Notifications off in settings give 201326593.
        run.until("notifications off", () -> "201326593".equals(AppRun.server().device("DV1001", "options")));
        run.tap(settings.findViewById(R.id.bResetOtherUsers));
        // Exactly one remove-others request was sent.
        run.until("others removed", () -> requests("UP_USERID_REMOVE_OTHERS") == 1);
        run.tap(settings.findViewById(R.id.bResetDefaults));
        assertEquals("[Reset Bar $5 fridge to its default settings?] [No] [Yes]", run.answerPopup(R.id.bYes));
        // Reset to defaults queues a command for the device on the server.
        run.until("the reset command", () -> "ERA_WIFI:DV1001".equals(AppRun.server().device("DV1001", "commands")));
        // The app stays on the device screen afterwards.
        run.await(ACDevice.class);
    }

    /** The sheets stay open, for the same device, when the phone is turned. */
    @Test
    public void sheetsOutliveATurn() {
        run = new AppRun();
        openDevice(run, 0);
        // Tags and drawer items are paired by index.
        String[] tags = {"_fragmentDeviceAlarms", "_fragmentDeviceServices", "_fragmentDeviceSettings", "_fragmentDeviceNetwork"};
        int[] items = {R.id.rlAlarms, R.id.rlService, R.id.rlSettings, R.id.rlNetwork};
        for (int i = 0; i < tags.length; i++) {
            // Each sheet is opened in turn, and each call reopens the drawer if it has closed.
            sheet(run, items[i], tags[i]);
        }
        run.tap(R.id.bDownload);
        run.tap(fragmentView(run, "_fragmentDeviceTemperatures").findViewById(R.id.bFilter));
        fragmentView(run, "_fragmentTemperaturesSeq");
        // recreate rebuilds the activity as a turn of the phone does.
        run.recreate();
        // After the turn each sheet still shows DV1001's data: limit 8, maintenance in 100 days,
        // network HomeNet.
        assertEquals("8 C°", text(fragmentView(run, "_fragmentDeviceAlarms"), R.id.tvAlarmMax));
        assertEquals("Next maintenance in 100 days", text(fragmentView(run, "_fragmentDeviceServices"), R.id.tvNextMaintenance));
        assertEquals("HomeNet", text(fragmentView(run, "_fragmentDeviceNetwork"), R.id.tvSSID));
        assertNotNull(fragmentView(run, "_fragmentDeviceSettings"));
        RecyclerView rows = fragmentView(run, "_fragmentDeviceTemperatures").findViewById(R.id.listTemperatureHistory);
        // The temperature sheet loads today's rows again.
        run.until("today's readings", () -> rowCount(rows) > 0);
        assertNotNull(fragmentView(run, "_fragmentTemperaturesSeq"));
    }

    /**
     * The PdfWriter shadow replaces PdfDocument's native code in this test only.
     */
    @Test
    @Config(shadows = PdfWriter.class)
    public void temperaturesSheet() {
        run = new AppRun();
        ACDevice device = openDevice(run, 0);
        run.tap(R.id.bDownload);
        View sheet = fragmentView(run, "_fragmentDeviceTemperatures");
        RecyclerView rows = sheet.findViewById(R.id.listTemperatureHistory);
        run.until("today by the hour", () -> rowCount(rows) > 0);
        // Today's row count depends on the hour, so it is kept for the return to today.
        int today = rowCount(rows);
        // Rows begin with the index "1." and the date as dd/MM/yyyy.
        String todayFirst = "[1.] [" + new SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()) + "] ";
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String day = new SimpleDateFormat("dd/MM/yyyy").format(yesterday.getTime());
        run.tap(sheet.findViewById(R.id.bPrev));
        // Yesterday has 24 hourly rows, the first at 00:00.
        run.until("yesterday by the hour", () -> rowCount(rows) == 24 && texts(rows).startsWith("[1.] [" + day + "] "));
        assertTrue(texts(rows), texts(rows).startsWith("[1.] [" + day + "] [00:00] ["));
        run.tap(sheet.findViewById(R.id.bNext));
        // Next returns to today's rows.
        run.until("today again", () -> rowCount(rows) == today && texts(rows).startsWith(todayFirst));
        run.tap(sheet.findViewById(R.id.pickDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picking yesterday in the date dialog gives the same 24 rows.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        run.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        run.until("the picked day", () -> rowCount(rows) == 24 && texts(rows).startsWith("[1.] [" + day + "] "));
        run.tap(sheet.findViewById(R.id.bFilter));
        View spacing = fragmentView(run, "_fragmentTemperaturesSeq");
        run.tap(spacing.findViewById(R.id.rbTempFilter3));
        run.tap(spacing.findViewById(R.id.bapply));
        // Every third hour leaves 8 of the 24 rows.
        run.until("every third hour", () -> rowCount(rows) == 8);

        Application app = RuntimeEnvironment.getApplication();
        // Only write access is granted at first, so one permission remains to be asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Robolectric keeps the public folders apart from the storage root; on a phone they are in it.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        run.until("the download button", () -> sheet.findViewById(R.id.bDownload).isEnabled());
        run.tap(sheet.findViewById(R.id.bDownload));
        // The system asks the user for the one permission missing, who allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(device).getLastRequestedPermission();
        // Only READ is asked for, since WRITE was granted earlier.
        assertEquals("[android.permission.READ_EXTERNAL_STORAGE]", Arrays.toString(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is handed to the activity as the system would after the user allows it.
        device.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        run.idle();
        String[] files = downloads.list();
        // Exactly one file is in Downloads, with the name's prefix and ending in "_3.pdf".
        assertTrue(Arrays.toString(files), files.length == 1 && files[0].startsWith("Dorveria_print_") && files[0].endsWith("_3.pdf"));
        // The last intent sent outside the app shares that file: ACTION_SEND with the file as
        // EXTRA_STREAM.
        Intent share = run.external().get(run.external().size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(files[0]));
        run.tap(sheet.findViewById(R.id.bClose));

        // The second export, from tvDownload and confirmed with the dialog's positive button,
        // writes data/report/myPDFFile.pdf under external storage.
        run.tap(R.id.tvDownload);
        run.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "data/report/myPDFFile.pdf").length() > 0);
    }

    @Test
    public void jewelOneTransitions() {
        run = new AppRun();
        tapRow(run, devicesTab(run), 1);
        ACJewelOne screen = run.await(ACJewelOne.class);
        RecyclerView list = screen.findViewById(R.id.recyclerViewTransitions);
        // Today at 06:00:00. Milliseconds are left as they are, but the division by 1000 drops
        // them: 06:00:00.734 gives the same second as 06:00:00.
        Calendar six = Calendar.getInstance();
        six.set(Calendar.HOUR_OF_DAY, 6);
        six.set(Calendar.MINUTE, 0);
        six.set(Calendar.SECOND, 0);
        // The server's reply line to the transitions query for DV1003, or "" until one is logged.
        Supplier<String> reply = () -> AppRun.server().log().stream()
                .filter(l -> l.startsWith("-> ") && l.contains("\"smid\":\"73781\",\"objid0\":\"DV1003\"")).findFirst().orElse("");
        run.until("the transitions", () -> !reply.get().isEmpty());
        // The request asks for transitions since 06:00 today, in seconds.
        assertEquals(String.valueOf(six.getTimeInMillis() / 1000), lastRequest("/app/34").get("time"));
        // What the server has since 06:00 depends on the time of day; the screen lists all of it.
        int since = reply.get().split("sensorid").length - 1;
        // With nothing since 06:00 the list is not checked.
        if (since > 0) {
            run.until("listed", () -> rowCount(list) == since);
            assertTrue(texts(list), texts(list).startsWith("[Sensor S1] "));
        }
        // A second /app/34 request shows that the screen refreshes.
        run.until("a refresh", () -> requests("/app/34") > 1);
    }

    @Test
    public void pushMessageShowsANotification() {
        run = new AppRun();
        devicesTab(run);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The "default" channel exists once the app has run.
        assertNotNull(manager.getNotificationChannel("default"));
        // MessageReceiver is built and created as a service, so it is called as the system would
        // call it.
        MessageReceiver receiver = Robolectric.buildService(MessageReceiver.class).create().get();
        // The gcm.n.* data keys, with gcm.n.e set to 1, give the RemoteMessage a notification part
        // with this title and body.
        receiver.onMessageReceived(new RemoteMessage.Builder("x").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Kitchen fridge").addData("gcm.n.body", "9.4 °C, above the alarm").build());
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is shown.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("default", n.getChannelId());
        assertEquals("Kitchen fridge", n.extras.getString(Notification.EXTRA_TITLE));
        // Starting the intent saved in its content PendingIntent opens ACNavigation.
        run.start(shadowOf(n.contentIntent).getSavedIntent());
        run.await(ACNavigation.class);
    }

    /** A message with only data shows nothing; of two alarms shown, each opens the app when tapped. */
    @Test
    public void eachNotificationOpensTheApp() throws PendingIntent.CanceledException {
        run = new AppRun();
        devicesTab(run);
        Application app = RuntimeEnvironment.getApplication();
        MessageReceiver receiver = Robolectric.buildService(MessageReceiver.class).create().get();
        // A message carrying only data; it must show nothing.
        receiver.onMessageReceived(new RemoteMessage.Builder("x").addData("device", "DV1001").build());
        for (String title : new String[]{"Kitchen fridge", "Jewel shop"}) {
            receiver.onMessageReceived(new RemoteMessage.Builder("x").addData("gcm.n.e", "1")
                    .addData("gcm.n.title", title).addData("gcm.n.body", "above the alarm").build());
        }
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the two alarm messages produced notifications.
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            // Sending each PendingIntent starts ACNavigation, and idle lets that run before the
            // next one.
            n.contentIntent.send();
            assertEquals(ACNavigation.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
            run.idle();
        }
    }

    /**
     * Android's PDF writer is native code that Robolectric does not have; this plays it: the
     * document's pages are written as an empty PDF of that many pages.
     */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        /**
         * A counter shared by every instance, so each document and page gets its own nonzero
         * handle: the first create returns 1, and a page started after it gets 2.
         */
        static long handles;
        /**
         * Pages finished on this document, written out as /Count.
         */
        private int pages;

        @Implementation
        protected long nativeCreateDocument() {
            return ++handles;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            return ++handles;
        }

        @Implementation
        protected void nativeFinishPage(long document) {
            // Counted on finish, so only finished pages reach the output.
            pages++;
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // The chunk buffer is not used; the whole text is written at once. Three finished
            // pages give "/Count 3" with an empty Kids list.
            out.write(("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [] /Count "
                    + pages + ">> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    /** Logs in as the owner from the launcher and returns the devices tab's list. */
    static RecyclerView devicesTab(AppRun run) {
        // Starts the app as from the launcher.
        run.launch();
        // A first launch may show the intro, which is skipped.
        run.until("the intro or the login", () -> run.current() instanceof ACIntro || run.current() instanceof ACLogin);
        if (run.current() instanceof ACIntro) {
            run.tap(R.id.bSkip);
        }
        run.await(ACLogin.class);
        run.type(R.id.edEmail, "owner@dorveria.test");
        run.type(R.id.edPassword, "Owner123");
        run.tap(R.id.bLogin);
        run.await(ACNavigation.class);
        RecyclerView list = findFragment(run, ACDeviceList.class).getView().findViewById(R.id.recyclerViewWifis);
        // Waits for both seeded devices to be listed.
        run.until("the devices", () -> list.getChildCount() == 2);
        return list;
    }

    /** Logs in, taps the device's row and waits for the screen's first data. */
    static ACDevice openDevice(AppRun run, int row) {
        tapRow(run, devicesTab(run), row);
        ACDevice device = run.await(ACDevice.class);
        LineChart chart = device.findViewById(R.id.test_chart);
        // Waits until the chart has data and the temperature text ends in "°C", so tests start on
        // a loaded screen.
        run.until("the device's data", () -> chart.getData() != null && text(device, R.id.tvTempValue).endsWith("°C"));
        return device;
    }

    /** Opens the drawer and one of its sheets; returns the sheet's view. */
    static View sheet(AppRun run, int item, String tag) {
        // The current screen must be ACDevice, or the cast fails.
        ACDevice device = (ACDevice) run.current();
        androidx.drawerlayout.widget.DrawerLayout drawer = device.findViewById(R.id.loRouteDrawer);
        // A device update closes the drawer; the user opens it again.
        run.until("the drawer", () -> {
            // The drawer counts as open only when its left body is open.
            if (!drawer.isDrawerOpen(device.findViewById(R.id.loDrawerBodyLeft))) {
                run.tap(R.id.bDrawer);
                // 30 frames let the drawer slide open before it is checked again.
                frames(run, 30);
            }
            return drawer.isDrawerOpen(device.findViewById(R.id.loDrawerBodyLeft));
        });
        // Tapping the item in the open drawer shows the sheet, which is then found by its tag.
        run.tap(item);
        return fragmentView(run, tag);
    }

    static void pullToRefresh(AppRun run, View swipe) {
        // A drag from y = 10 down to 610 in ten steps of 60 px, then a release.
        touch(swipe, MotionEvent.ACTION_DOWN, 100, 10);
        for (int i = 1; i <= 10; i++) {
            touch(swipe, MotionEvent.ACTION_MOVE, 100, 10 + 60 * i);
        }
        touch(swipe, MotionEvent.ACTION_UP, 100, 610);
        // 40 frames let the refresh animation run and start the reload.
        frames(run, 40);
    }

    /** Lets the screen draw frames for a while, as the system does, so animations run. */
    static void frames(AppRun run, int count) {
        // A 10×10 bitmap gives a canvas to draw on; what is drawn is never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        View decor = run.current().getWindow().getDecorView();
        for (int i = 0; i < count; i++) {
            // 16 ms per frame.
            org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                // View's private mAttachInfo holds the drawing time that View.draw uses for
                // animations. It is set to the advanced clock so each frame steps them forward.
                java.lang.reflect.Field f = View.class.getDeclaredField("mAttachInfo");
                f.setAccessible(true);
                Object info = f.get(decor);
                java.lang.reflect.Field t = info.getClass().getDeclaredField("mDrawingTime");
                t.setAccessible(true);
                t.setLong(info, SystemClock.uptimeMillis());
            } catch (ReflectiveOperationException e) {
                // A missing field fails the test, with the reflection error as the cause.
                throw new IllegalStateException(e);
            }
            decor.draw(canvas);
            // Idle after drawing lets work posted during the frame run.
            run.idle();
        }
    }

    static View fragmentView(AppRun run, String tag) {
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) run.current()).getSupportFragmentManager();
        // Waits until a fragment with this tag is attached and has a view.
        run.until(tag, () -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return fm.findFragmentByTag(tag).getView();
    }

    static int rowCount(RecyclerView list) {
        // -1 while no adapter is set, so a wait for a count of 0 or more is not met before the
        // list is set up.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    static Fragment findFragment(AppRun run, Class<?> cls) {
        // The current screen must be ACNavigation, or the cast fails.
        for (Fragment f : ((ACNavigation) run.current()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    static void tapRow(AppRun run, RecyclerView list, int row) {
        View v = list.getChildAt(row);
        // The tap is 20 px in from the left, at the row's vertical middle, in list coordinates.
        tap(run, list, 20, v.getTop() + v.getHeight() / 2f);
    }

    static void tap(AppRun run, View view, float x, float y) {
        // A down then an up, then idle so the click and what it posts run.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        run.idle();
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with no meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static String text(Object in, int id) {
        // Takes either a View or an Activity to search in.
        View v = in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static String texts(View view) {
        // A hidden view and all its children add nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each non-empty TextView, buttons included, adds "[text] ", and children follow depth
        // first. A visible group holding "Network" and an empty text gives "[Network] ".
        String s = view instanceof TextView && ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "] " : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += texts(((ViewGroup) view).getChildAt(i));
        }
        return s;
    }

    static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row gives title, temperature and mark, ended by "; ".
            b.append(text(row, R.id.tvDeviceTitle)).append(' ').append(text(row, R.id.tvDeviceTemperature))
                    .append(' ').append(mark(row, R.id.vDeviceStatus)).append("; ");
        }
        return b.toString();
    }

    static String mark(Object in, int id) {
        View v = in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
        // The background's shadow knows the drawable resource it came from. Only the two round
        // shapes are named; any other resource gives "?".
        int res = shadowOf(v.getBackground()).getCreatedFromResId();
        return res == R.drawable.shape_round_green ? "green" : res == R.drawable.shape_round_red ? "red" : "?";
    }

    /** The raw resource the device image shows. */
    static String image(ACDevice device) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) device.findViewById(R.id.product1)).getDrawable();
        // The text after the description's last ':' names the resource, for example "raw/up_205".
        String description = shadowOf(d.getBitmap()).getDescription();
        return description.substring(description.lastIndexOf(':') + 1);
    }

    static int requests(String what) {
        int n = 0;
        for (String line : AppRun.server().log()) {
            // Received lines start with "<- ". Any such line containing the text counts, so a
            // query name or a path both work.
            if (line.startsWith("<- ") && line.contains(what)) n++;
        }
        return n;
    }

    /** The fields of the last request the server got on this path. */
    static Map<String, String> lastRequest(String path) {
        List<String> log = AppRun.server().log();
        // Scans from the end, so the newest matching request wins.
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = log.get(i);
            // The path must be followed by a space, so "/app/3" does not match "/app/34".
            if (line.startsWith("<- " + path + " ")) {
                Map<String, String> m = new LinkedHashMap<>();
                // The fields are between the first '{' and the last '}', separated by ", ", each
                // split at its first '='. "{time=120, id=DV1003}" gives time→120 and id→DV1003,
                // kept in order.
                String body = line.substring(line.indexOf('{') + 1, line.lastIndexOf('}'));
                for (String kv : body.split(", ")) {
                    int eq = kv.indexOf('=');
                    m.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
                return m;
            }
        }
        // null when no request on the path has been logged.
        return null;
    }
}
