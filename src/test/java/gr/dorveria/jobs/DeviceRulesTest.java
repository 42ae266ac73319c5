/*
 * Drives the device screens under Robolectric against the fake server behind AppRun, checking both
 * what each screen shows and what the server log and stored device fields record. Each test builds
 * its own AppRun into the shared run field, and closeScreens shuts every screen after each test.
 * The helpers asked and span read the server log for history requests, and label formats seconds
 * the way the date text is compared. Opening screens, counting requests and reading text come from
 * static helpers in DeviceJobsTest.
 */
package gr.dorveria.jobs;

import static gr.dorveria.jobs.DeviceJobsTest.devicesTab;
import static gr.dorveria.jobs.DeviceJobsTest.kitchenFridge;
import static gr.dorveria.jobs.DeviceJobsTest.lastRequest;
import static gr.dorveria.jobs.DeviceJobsTest.openDevice;
import static gr.dorveria.jobs.DeviceJobsTest.requests;
import static gr.dorveria.jobs.DeviceJobsTest.sheet;
import static gr.dorveria.jobs.DeviceJobsTest.tapRow;
import static gr.dorveria.jobs.DeviceJobsTest.text;
import static gr.dorveria.jobs.DeviceJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.Config;
import com.dalderia.types.DataMapDevice;

import com.github.mikephil.charting.charts.LineChart;

import com.wx.wheelview.widget.WheelView;

import gr.dorveria.AppRun;
import gr.dorveria.R;
import gr.dorveria.bambasclient.activities.ACDevice;
import gr.dorveria.bambasclient.activities.ACDeviceChangeBarcodeDev;
import gr.dorveria.bambasclient.activities.ACDeviceChangeNickname;
import gr.dorveria.bambasclient.activities.ACProductTemprature;
import gr.dorveria.bambasclient.activities.fragments.ACDeviceList;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the device jobs rest on: the ranges asked for, the values sent, the replies read. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    /**
     * Set by each test before use; tapWhenEnabled reads it, so a test must assign it first.
     */
    private AppRun run;

    @After
    public void closeScreens() {
        // Static, so it closes whatever the previous test opened whatever run it used.
        AppRun.closeAll();
    }

    /** Previous / next day, the date picker and the range buttons each ask the server for their span. */
    @Test
    public void eachRangeAsksForItsSpan() {
        // The oldest reading is exactly 0; the week's chart scale starts from it.
        run = new AppRun("reading|DV1001|178260|0|0");
        ACDevice device = openDevice(run, 0);
        // Local midnight today in seconds; end = day + 86399 is the day's last second, so a day
        // request spans 86,400 seconds inclusive.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long day = midnight.getTimeInMillis() / 1000;
        long end = day + 86399;
        // Opening the device has already asked for today once, with 48 points.
        assertEquals(1, asked(day, end, "48"));
        // Waits for the button to be enabled so the tap is not dropped on a disabled view.
        tapWhenEnabled(device, R.id.bPrev);
        run.until("the day before", () -> asked(day - 86400, end - 86400, "48") == 1);
        assertEquals(label(day - 86400), text(device, R.id.tvFrom));
        tapWhenEnabled(device, R.id.bNext);
        // Count 2 because today was asked once on opening and again now.
        run.until("today again", () -> asked(day, end, "48") == 2);
        // There is no day after today.
        int before = requests("<- /app/16 ");
        tapWhenEnabled(device, R.id.bNext);
        run.settle(1500);
        assertEquals(before, requests("<- /app/16 "));
        assertEquals(label(day), text(device, R.id.tvFrom));

        run.tap(R.id.pickDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Moves midnight back three days and sets the picker to that date, so the expected span is
        // day - 3 * 86400 to end - 3 * 86400.
        midnight.add(Calendar.DAY_OF_MONTH, -3);
        picker.updateDate(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH));
        run.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        run.until("the picked day", () -> asked(day - 3 * 86400, end - 3 * 86400, "48") == 1);

        run.tap(R.id.bYesterday);
        // Count 2 because Prev already asked for the same span.
        run.until("yesterday", () -> asked(day - 86400, end - 86400, "48") == 2);
        run.tap(R.id.bWeek);
        // span reads the latest request with 56 points and returns to - from, which here must be
        // exactly 7 days; the month uses 120 points and 30 days.
        run.until("the last 7 days", () -> span("56") == 7 * 86400);
        LineChart chart = device.findViewById(R.id.test_chart);
        run.until("the week from 0", () -> Float.valueOf(-Config.CHARTOFFSET).equals(chart.getAxisLeft().getAxisMinimum()));
        run.tap(R.id.bMonth);
        run.until("the last 30 days", () -> span("120") == 30 * 86400);
        run.tap(R.id.bToday);
        // Third request for today: the opening, Next, and this tap.
        run.until("today", () -> asked(day, end, "48") == 3);
    }

    /** The alarm sent is the value chosen, with -127 as the fixed low limit; values out of range are refused. */
    @Test
    public void alarmValuesSent() {
        // Changes the fixture's "-127|8" pair to "-127|0", so the device starts with a high alarm
        // of 0.
        run = new AppRun(kitchenFridge("8640000", "1", "-58", "FR-01").replace("|-127|8|", "|-127|0|"));
        ACDevice device = openDevice(run, 0);
        // An alarm of 0 shows on the wheel's 0.
        assertEquals(5, ((WheelView<?>) device.findViewById(R.id.wheelview)).getCurrentPosition());
        ((WheelView<?>) device.findViewById(R.id.wheelview)).setSelection(0);
        // Position 5 shows 0, and position 0 is sent as -5, one degree per position; the low limit
        // goes first, then the chosen value, then the device id.
        run.tap(R.id.bAlarmUpdate);
        run.answerPopup(R.id.bOK);
        Map<String, String> sent = lastRequest("/app/12");
        assertEquals("UP_ALARMS_BY_ID -127 -5 DV1001", sent.get("querydev") + " " + sent.get("querydata0") + " "
                + sent.get("querydata1") + " " + sent.get("querydata2"));

        View alarms = sheet(run, R.id.rlAlarms, "_fragmentDeviceAlarms");
        run.tap(alarms.findViewById(R.id.bUpdateAlarm));
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        // Positions 0..40 show -10..30.
        assertEquals(5, picker.getValue());
        picker.setValue(40);
        run.tap(ShadowDialog.getLatestDialog().findViewById(R.id.button2));
        run.answerPopup(R.id.bOK);
        assertEquals("30", AppRun.server().device("DV1001", "alarmmax"));
        assertEquals("30 C°", text(alarms, R.id.tvAlarmMax));
        run.tap(alarms.findViewById(R.id.bClose));

        View field = device.findViewById(R.id.edAlarmTo1);
        // A down and up touch on the field opens ACProductTemprature.
        touch(field, MotionEvent.ACTION_DOWN, 5, 5);
        touch(field, MotionEvent.ACTION_UP, 5, 5);
        run.await(ACProductTemprature.class);
        // Taken before the invalid attempts so the count can prove none of them reached the
        // server.
        int sends = requests("UP_ALARMS_BY_ID");
        run.tap(R.id.bUpdateTemp);
        // answerPopup returns the popup's text and button labels.
        assertEquals("[Please fill in all the fields.] [OK]", run.answerPopup(R.id.bOK));
        // 128 and -128 lie one past each end of -127..127, while 127 is accepted and stored.
        for (String refused : new String[]{"128", "-128"}) {
            run.type(R.id.edAlarmTo1, refused);
            run.tap(R.id.bUpdateTemp);
            assertEquals("High alarm", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(sends, requests("UP_ALARMS_BY_ID"));
        run.type(R.id.edAlarmTo1, "127");
        run.tap(R.id.bUpdateTemp);
        run.answerPopup(R.id.bOK);
        assertEquals("127", AppRun.server().device("DV1001", "alarmmax"));
    }

    /** Each switch sends its new state, also when toggled again before the answer. */
    @Test
    public void notificationSwitchesSendTheirValue() {
        run = new AppRun();
        openDevice(run, 0);
        run.tap(R.id.swNotifications);
        // Waits on the server's stored options string; the request carries querydata0 0 for off.
        run.until("off", () -> "33554433".equals(AppRun.server().device("DV1001", "options")));
        assertEquals("UP_NOTIFICATIONS_TEMPERATURE 0", lastRequest("/app/12").get("querydev") + " " + lastRequest("/app/12").get("querydata0"));
        View alarms = sheet(run, R.id.rlAlarms, "_fragmentDeviceAlarms");
        Switch toggle = alarms.findViewById(R.id.swNotifications);
        assertFalse(toggle.isChecked());
        // The alarms sheet's switch starts off, matching the change just made on the main screen.
        run.tap(toggle);
        run.until("on", () -> "100663297".equals(AppRun.server().device("DV1001", "options")));
        run.tap(toggle);
        run.until("off again", () -> "33554433".equals(AppRun.server().device("DV1001", "options")));
        assertEquals("0", lastRequest("/app/12").get("querydata0"));
        run.tap(alarms.findViewById(R.id.bClose));
        Switch general = sheet(run, R.id.rlSettings, "_fragmentDeviceSettings").findViewById(R.id.swNotifications);
        // Two clicks without waiting in between; both must be sent, one of them turning the switch
        // on.
        general.performClick();
        general.performClick();
        // The ", " after UP_NOTIFICATIONS keeps UP_NOTIFICATIONS_TEMPERATURE requests out of the
        // count.
        run.until("both sent", () -> requests("querydev=UP_NOTIFICATIONS, ") == 2);
        assertEquals(1, requests("querydev=UP_NOTIFICATIONS, querydata0=1,"));
    }

    /** A weak signal is warned of; an offline device shows as offline. */
    @Test
    public void weakSignalAndOffline() {
        // The first device has a signal of -95, which the sheet shows as 10%; the second device is
        // the one expected to show as offline.
        run = new AppRun(kitchenFridge("8640000", "1", "-95", "FR-01"),
                "device|DV1003|5200000000035|DEVICE|l2d-1003|a4:cf:12:00:10:03|secret1003|up_205|33554432|0|0|-3600|0|HomeNet|-71|1001|Jewel shop|JW-03|-");
        ACDevice device = openDevice(run, 0);
        assertEquals(View.VISIBLE, device.findViewById(R.id.tvNetwork2).getVisibility());
        View network = sheet(run, R.id.rlNetwork, "_fragmentDeviceNetwork");
        assertEquals("10%", text(network, R.id.tvSignal));
        assertEquals(View.VISIBLE, network.findViewById(R.id.tvWarning).getVisibility());
        run.tap(network.findViewById(R.id.bClose));
        run.tap(R.id.bBack);
        // The list holds both devices; the second row's status mark is expected red.
        RecyclerView list = DeviceJobsTest.findFragment(run, ACDeviceList.class).getView().findViewById(R.id.recyclerViewWifis);
        run.until("the list", () -> list.getChildCount() == 2);
        assertEquals("red", DeviceJobsTest.mark(list.getChildAt(1), R.id.vDeviceStatus));
        tapRow(run, list, 1);
        ACDevice offline = run.await(ACDevice.class);
        assertEquals("red", DeviceJobsTest.mark(offline, R.id.tvStatus));
        network = sheet(run, R.id.rlNetwork, "_fragmentDeviceNetwork");
        assertEquals(View.VISIBLE, network.findViewById(R.id.tvOffline).getVisibility());
        // For an offline device the offline text shows and rl3 is hidden.
        assertEquals(View.GONE, network.findViewById(R.id.rl3).getVisibility());
    }

    /**
     * A device in a reply: a list refresh (every field) takes the maintenance time and type from
     * it; a reply asked for fewer fields changes only those.
     */
    @Test
    public void deviceReplyParsing() throws JSONException {
        // Single quotes are accepted by org.json; %s takes the object type and %d the maintenance
        // value in seconds.
        String reply = "{'id':'DV1001','barcode':'5200000000011','barcodedev':'FR-01','ssid':'l2d-1001',"
                + "'bssid':'a4:cf:12:00:10:01','secret':'secret1001','nickname':'Kitchen fridge','celsius':'9.40',"
                + "'online':true,'options':100663297,'alarmmin':-127,'alarmmax':8,'objecttype':'%s',"
                + "'notifications':['TEMPERATURE'],'wifidata':'-58','wifissid':'HomeNet','maintenance':%d,'imageid':'up_205',"
                + "'notificationhistory':['DV1001',{'type':'TEMPERATURE','time':1700000000,'info':'9.40'}]}";
        // 86400 * 3 seconds reads as 3 and is not due; the history array holds the id string and
        // one event, and only the event counts.
        ProductInstance device = ProductInstance.Create(new JSONObject(String.format(reply, "DEVICE", 86400 * 3)));
        assertEquals("9.4 3 false DEVICE 1", device.getCelsius() + " " + device.getNextMaintenance() + " "
                + device.needsMaintenance() + " " + device.getDeviceType() + " " + device.getNotificationsHistory().size());
        // Field id -1 updates every field: a maintenance of -60 becomes due and the type changes.
        device.updateObject(new JSONObject(String.format(reply, "JEWELONE", -60)), -1);
        assertEquals("true JEWELONE", device.needsMaintenance() + " " + device.getDeviceType());
        // With the NICKNAME field id only the name changes; maintenance and type keep their
        // earlier values.
        device.updateObject(new JSONObject("{'id':'DV1001','nickname':'Milk fridge'}"), DataMapDevice.NICKNAME.getId());
        assertEquals("Milk fridge true JEWELONE", device.getTitle() + " " + device.needsMaintenance() + " " + device.getDeviceType());
    }

    /** A name and, on first naming, a barcode are required; a device of another user is refused. */
    @Test
    public void nameAndBarcodeRequired() {
        run = new AppRun(kitchenFridge("8640000", "1", "-58", "-"));
        tapRow(run, devicesTab(run), 0);
        ACDeviceChangeNickname screen = run.await(ACDeviceChangeNickname.class);
        // An empty name is flagged first; with a name typed, the barcode is flagged next, and no
        // UP_NICKNAME request is sent.
        run.type(R.id.edNickName, "");
        run.tap(R.id.bUpdate);
        assertEquals("Please type a name.", String.valueOf(((EditText) screen.findViewById(R.id.edNickName)).getError()));
        run.type(R.id.edNickName, "Cellar fridge");
        run.tap(R.id.bUpdate);
        assertEquals("Please type the barcode.", String.valueOf(((EditText) screen.findViewById(R.id.edBarcode)).getError()));
        assertEquals(0, requests("UP_NICKNAME"));

        // Opens the barcode screen directly for DV1004; the error shows even though the intent
        // carries barcodedev FR-04.
        ACDeviceChangeBarcodeDev other = (ACDeviceChangeBarcodeDev) run.start(new Intent(screen, ACDeviceChangeBarcodeDev.class)
                .putExtra("deviceid", "DV1004").putExtra("devicename", "Office freezer").putExtra("barcodedev", "FR-04"));
        run.tap(R.id.bUpdate);
        assertEquals("Please type the barcode.", String.valueOf(((EditText) other.findViewById(R.id.edBarcode)).getError()));
        run.type(R.id.edBarcode, "FR-99");
        run.tap(R.id.bUpdate);
        // The server refuses the change, so its barcodedev stays FR-04 and, once idle, the Update
        // button is enabled again.
        run.until("refused", () -> "The device could not be updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("FR-04", AppRun.server().device("DV1004", "barcodedev"));
        run.idle();
        assertTrue(other.findViewById(R.id.bUpdate).isEnabled());
    }

    /**
     * Waits until the view is enabled, then taps it by id on the current screen.
     */
    private void tapWhenEnabled(ACDevice device, int id) {
        run.until("enabled", () -> device.findViewById(id).isEnabled());
        run.tap(id);
    }

    /** How many history requests asked for exactly this span and number of points. */
    private static int asked(long from, long to, String points) {
        // The match needs from, to, querydata2=0 and the points followed by a comma, so "48" does
        // not also match "480".
        int n = 0;
        for (String line : AppRun.server().log()) {
            if (line.startsWith("<- /app/16 ") && line.contains("querydata0=" + from + ", querydata1=" + to + ", querydata2=0, querydata3=" + points + ",")) {
                n++;
            }
        }
        return n;
    }

    /** The span of the last history request for this number of points. */
    private static long span(String points) {
        List<String> log = AppRun.server().log();
        // Scans from the end so the latest matching request wins.
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = log.get(i);
            if (line.startsWith("<- /app/16 ") && line.contains("querydata3=" + points + ",")) {
                // The regex replaces the whole line with the digits after querydata0=, and
                // likewise for querydata1=.
                long from = Long.parseLong(line.replaceAll(".*querydata0=(\\d+),.*", "$1"));
                long to = Long.parseLong(line.replaceAll(".*querydata1=(\\d+),.*", "$1"));
                return to - from;
            }
        }
        // -1 when no request matches; it equals no expected span, so run.until keeps waiting.
        return -1;
    }

    private static String label(long seconds) {
        // Uses the default locale and time zone: abbreviated weekday, two-digit day and
        // abbreviated month, to match the date label.
        return new SimpleDateFormat("E, dd MMM").format(seconds * 1000);
    }
}
