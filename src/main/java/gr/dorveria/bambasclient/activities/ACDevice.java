/*
 * Runs the screen for a single device. It takes the device's details from the launch extras, or
 * from stored preferences when those are empty, and sends requests through HTTPNetworkController
 * for device fields, live readings and temperature history. Replies arrive as application or
 * network broadcasts, and the two onBroadcast…Override methods route them to handlers that update
 * views through post. The handlers share several fields: the _from/_to window in epoch seconds
 * (set by the filter, the date picker and the prev/next buttons), the _alarmMax value (shared by
 * the wheel, the alarm update and its reply), and the history lists that feed the chart, the PDF
 * report and the temperatures dialog. onResume uses views that onControlsFoundOverride stores, and
 * two repeating tasks refresh the data until they are cancelled.
 */
package gr.dorveria.bambasclient.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.textfield.TextInputLayout;
import com.dalderia.Config;
import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.network.http.serverpackets.ardu.ARDURequestWifiStatus;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceCommandCreate;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceData;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDevices;
import com.dalderia.types.ARDUWifiStatus;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;
import com.dalderia.types.Data;
import com.dalderia.types.DataMapDevice;
import com.dalderia.types.DeviceCommand;
import com.dalderia.types.DeviceOptions;
import com.dalderia.types.DeviceStatus;
import com.dalderia.types.FilterType;
import com.dalderia.types.PopupType;
import com.dalderia.types.Preferences;
import com.dalderia.types.RefreshType;
import com.dalderia.types.RequestCodes;
import com.dalderia.types.ResponseCodes;
import com.dalderia.types.TemperatureType;
import com.dalderia.utils.Utils;
import com.wx.wheelview.adapter.ArrayWheelAdapter;
import com.wx.wheelview.util.WheelUtils;
import com.wx.wheelview.widget.WheelView;

import gr.dorveria.R;
import gr.dorveria.Renderers.ChartXAxisDate;
import gr.dorveria.Renderers.ChartXAxisTime;
import gr.dorveria.bambasclient.activities.fragments.FragmentDeviceAlarms;
import gr.dorveria.bambasclient.activities.fragments.FragmentDeviceNetwork;
import gr.dorveria.bambasclient.activities.fragments.FragmentDeviceServices;
import gr.dorveria.bambasclient.activities.fragments.FragmentDeviceSettings;
import gr.dorveria.bambasclient.activities.fragments.FragmentDeviceTempratures;
import gr.dorveria.bambasclient.datatables.CacheTable;
import gr.dorveria.bambasclient.datatables.StorageManager;
import gr.dorveria.bambasclient.model.general.Systemmessage;
import gr.dorveria.bambasclient.model.instance.AppActivity;
import gr.dorveria.bambasclient.model.instance.DeviceData;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;
import gr.dorveria.bambasclient.model.instance.products.ProductManager;
import gr.dorveria.charData.TemperatureMarkerView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

/**
 * Implements DrawerListener only so that the left drawer's open and closed state can be mirrored
 * into CacheTable, where onBackPressed and onDeviceUpdate read it.
 */
public class ACDevice extends AppActivity implements DrawerLayout.DrawerListener {
    /**
     * Chart line colours chosen per point in renderChart by defrost status: this one for status 0,
     * the CD colour for 1 and the DEF colour for 2.
     */
    private static int _baseGraphColor = Color.parseColor("#3a477b");
    private static int _baseGraphColorCD = Color.parseColor("#5ccf7c");
    private static int _baseGraphColorDEF = Color.parseColor("#3e68ef");
    private TextInputLayout _alarmFrom;
    private TextInputLayout _alarmTo;
    private RelativeLayout _drawerContentsLayoutLeft;
    private DrawerLayout _drawerLayout;
    /**
     * Built from the ordinal passed in the "devicestatus" extra; onResume uses isConnected() on it
     * to colour the two status badges.
     */
    private DeviceStatus _deviceStatus;
    private String _deviceName, _barcode, _deviceId;
    /**
     * Alarm bounds first taken from the extras and later replaced by onDeviceUpdate and
     * onAlarmUpdated; _alarmMax is also what the wheel selects and what requestUpdateAlarm sends.
     */
    private int _alarmMin, _alarmMax;
    // Set while this screen waits for the answer to its own Wi-Fi status question.
    private boolean _wifiStatusAsked;
    private Button _bLive, _bToday, _bYesterday, _bWeek, _bMonth, _bUpdate, _bResetDefaults, _bResetOtherUsers;
    private Spinner _bFiltertype, _bTempType;
    /**
     * Starts as LIVE, so a first tap on the Live button does nothing, because onHistoryRequest
     * returns when the type is unchanged.
     */
    private RefreshType _refreshType = RefreshType.LIVE;
    /**
     * Handles for the repeating TODAY poll (every 5 s), the repeating live refresh (every 30 s)
     * and the one-shot delayed history request from onDateChange; each one is nulled after cancel
     * so that the code which schedules it can start it again.
     */
    private Future<?> _refreshTodayTask, _liveDataRefreshTask, _temperaturesTask;
    private TextView _tvFrom, _tvSeparator, _tvTo, _tvdeviceName;
    /**
     * Scratch calendar for onDateChange, used only to test whether the next window would start
     * after the current time.
     */
    final Calendar _dateSelection = Calendar.getInstance();
    private ImageButton _bDrawer, _bNext, _bPrev;
    /**
     * Chosen by onFilterTypeSelect; its offset sets how many days the prev/next buttons move, and
     * renderChart uses it to choose a time or date x-axis formatter.
     */
    private FilterType _filterType = FilterType.DAY;
    /**
     * Formats the window labels as weekday, day and month in the default locale; the int seconds
     * in _from/_to are multiplied by 1000L before formatting.
     */
    private SimpleDateFormat _format = new SimpleDateFormat("E, dd MMM");
    private boolean _maintenance;
    /**
     * Bit mask of DeviceOptions flags; each flag is tested with "(flag.getId() & _options) != 0".
     */
    private int _options;

    /**
     * Backs the date picker: onDateSet writes the picked date into it, so the next dialog opens on
     * the last picked day, or on today before the first pick.
     */
    private final Calendar _myCalendar = Calendar.getInstance();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private String _barcodeDev;
    /**
     * Set only by onDeviceUpdate from a BARCODE_DATA broadcast and null until then; the configure
     * button ignores taps while it is null.
     */
    private ProductInstance _product;
    /**
     * Copy of the last history list, index-aligned with the chart entries in _liveData;
     * renderChart reads it for per-point colours and hands it to the x-axis formatters.
     */
    private List<DeviceData> _tempratures = new ArrayList<>();
    private WheelView _wheelView;
    private int _minAlarmValue = -25;
    private int _maxAlarmValue = 25;
    private LineChart _chart;
    /**
     * Looked up in onCreate by device id from ProductManager; supplies the barcode for requests,
     * the image id and, in onDeviceUpdate, the alarm values, title and options.
     */
    private ProductInstance _instance;
    /**
     * Returned by getControlID for the base class.
     */
    private int[] ControlID = {R.id.bRefresh, R.id.bArduWifiSearch, R.id.tvDeviceName, R.id.tvFullName, R.id.bArduWifiStatus, R.id.ivDeviceStatus,
            R.id.loDrawerBodyLeft, R.id.bLive, R.id.bToday, R.id.bYesterday, R.id.bWeek, R.id.bMonth,
            R.id.bFilterType, R.id.bNext, R.id.bPrev, R.id.bResetDefaults, R.id.tvFrom, R.id.tvSeparator,
            R.id.tvTo, R.id.tvDeviceName, R.id.bOptions, R.id.text_input_alarm_from1, R.id.text_input_alarm_to1, R.id.bAlarmUpdate,
            R.id.edAlarmFrom1, R.id.edAlarmTo1, R.id.ivChangeNickname, R.id.bDrawer, R.id.tvStatus, R.id.bBack, R.id.rlDownload,
            R.id.rlAlarms, R.id.rlService, R.id.rlSettings, R.id.tvStatusService, R.id.tvStatusAlarms, R.id.tvStatusNetwork, R.id.tvStatusSettings};
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Last temperature from a reading with defrost status 0; readings in defrost do not overwrite
     * it.
     */
    private float _lastTemp = 0.0f;
    private FragmentDeviceAlarms _fragmentDeviceAlarms;
    private FragmentDeviceServices _fragmentDeviceServices;
    private FragmentDeviceSettings _fragmentDeviceSettings;
    private FragmentDeviceNetwork _fragmentDeviceNetwork;
    private FragmentDeviceTempratures _fragmentDeviceTemperatures;
    /**
     * Last history list as received; the PDF report and the temperatures dialog both read it.
     */
    private List<DeviceData> _lastDeviceData = new ArrayList<>();
    private TemperatureType _tempType = TemperatureType.CELSIUS;
    /**
     * Taken from the "notifications" extra and consumed once in onStart.
     */
    private AtomicBoolean _notifications = new AtomicBoolean(false);
    /**
     * Window start and end in epoch seconds, stored as int; onFilterTypeSelect, the date picker
     * and onDateChange all write them, and the history request sends them as strings.
     */
    private int _from;
    private int _to;
    /**
     * Chart entries whose x value is the position in the history list, not a time; the axis
     * formatters turn positions back into labels using _tempratures.
     */
    private List<Entry> _liveData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is started without extras, every field below keeps its default and
        // _deviceId stays null, so onResume falls back to the stored preferences for the id and
        // name.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this._deviceId = extras.getString("deviceid", "");
            this._deviceName = extras.getString("devicename", "");
            this._barcodeDev = extras.getString("barcodedev", null);
            // A missing "devicestatus" key reads as 0, which selects the first DeviceStatus
            // constant.
            this._deviceStatus = DeviceStatus.values()[extras.getInt("devicestatus")];
            this._alarmMin = extras.getInt("alarmMin", 0);
            this._alarmMax = extras.getInt("alarmMax", 0);
            this._notifications = new AtomicBoolean(extras.getBoolean("notifications", false));
            this._options = extras.getInt("options", 0);
            this._maintenance = extras.getBoolean("maintenance", false);
        }
        // Looked up with the id as it stands at this point, before any fallback to stored
        // preferences.
        this._instance = ProductManager.getInstance().getProductById(_deviceId);
        this._chart = (LineChart) findViewById(R.id.test_chart);
        initChart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the id and name lets a later onResume restore them when this activity comes back
        // without extras.
        StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.SELECTED_DEVICE_ID, _deviceId);
        StorageManager.getInstance().storePreference(Preferences.APPDATA, Data.SELECTED_DEVICE_NAME, _deviceName);
        // Stops the 30-second refresh while the screen is hidden; nulling the handle lets onResume
        // schedule it again.
        if (this._liveDataRefreshTask != null) {
            this._liveDataRefreshTask.cancel(true);
            this._liveDataRefreshTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check keeps repeated resumes from scheduling a second refresh; the first run
        // comes 500 ms after scheduling and then repeats every 30 000 ms.
        if (this._liveDataRefreshTask == null) {
            this._liveDataRefreshTask = ThreadPoolManager.getInstance().scheduleGeneralAtFixedRate(
                    () -> requestLiveData(), 500, 30 * 1000);
        }
        if (_deviceId == null || _deviceId.isEmpty())
            _deviceId = (String) StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.SELECTED_DEVICE_ID, String.class);
        if (_deviceName == null || _deviceName.isEmpty())
            _deviceName = (String) StorageManager.getInstance().readPreference(Preferences.APPDATA, Data.SELECTED_DEVICE_NAME, String.class);

        // Builds an android.resource URI for the raw resource named by the product's image id;
        // onImageChanged and onDeviceUpdate rebuild it the same way.
        Uri imgUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/" + _instance.getImageId());
        ((ImageView) findViewById(R.id.product1)).setImageURI(imgUri);

        // As an example with assumed numbers, if the flag's id were 4 and _options were 6, then 6
        // & 4 = 4, which is non-zero, so the switch starts checked.
        getSwitch(R.id.swNotifications).setChecked((DeviceOptions.NOTIFICATIONS_TEMPERATURE.getId() & _options) != 0);
        // Both the general status badge and the network badge take the green or red round
        // drawable, depending on whether the passed-in device status reports a connection.
        getTextView(R.id.tvStatus).setBackgroundResource(_deviceStatus.isConnected() ? R.drawable.shape_round_green : R.drawable.shape_round_red);
        getTextView(R.id.tvStatusNetwork).setBackgroundResource(_deviceStatus.isConnected() ? R.drawable.shape_round_green : R.drawable.shape_round_red);
        getTextView(R.id.tvStatusService).setBackgroundResource((DeviceOptions.NOTIFICATIONS_MAINTENANCE.getId() & _options) != 0
                ? R.drawable.shape_round_green : R.drawable.shape_round_red);
        // Attaching the listener after the setChecked call keeps that call, on the first resume,
        // from sending an update to the server.
        validateNotificationFields();
        getSwitch(R.id.swNotifications).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enables or disables the wheel and the update button first, then sends the new
                // notification flag as "1" or "0".
                validateNotificationFields();
                requestUpdateNotifications(isChecked);
            }
        });
        // Tests the same NOTIFICATIONS_TEMPERATURE bit as the switch above, with the condition
        // written the other way round, so the alarm badge matches the switch.
        getTextView(R.id.tvStatusAlarms).setBackgroundResource((DeviceOptions.NOTIFICATIONS_TEMPERATURE.getId() & _options) == 0
                ? R.drawable.shape_round_red : R.drawable.shape_round_green);

        // The wheel lists -5 to 10, so a value v sits at index v + 5; an alarm of 3 selects index
        // 8 and an alarm of 0 index 5.
        _wheelView.setSelection(_alarmMax + 5);
        this.checkMaintenance();

        // Underlines the whole name and puts the same text into both name views.
        SpannableString content = new SpannableString(_deviceName);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        getTextView(R.id.tvDeviceName).setText(content);
        getTextView(R.id.tvFullName).setText(content);
        // Resets the history window to today's DAY window and requests it on every resume, so a
        // window chosen earlier is not kept after the screen returns.
        onFilterTypeSelect(0);
        hideProgressDialog();
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, the first back press only closes the drawer, and a second
        // press leaves the screen.
        if (isDrawerOpen()) {
            _drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onControlsFoundOverride() {
        this._wheelView = this.findViewById(R.id.wheelview);
        // The wheel's data is set further down, after the skin and the selection listener.
        this._wheelView.setWheelAdapter(new ArrayWheelAdapter(this));
        this._wheelView.setSkin(WheelView.Skin.Holo);
        this._wheelView.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<Object>() {
            @Override
            public void onItemSelected(int position, Object o) {
                WheelUtils.log("setOnWheelItemSelectedListener:" + position + " / " + o);
                System.out.println("test");
                // Each item is a String such as "3", so the cast and parse give the int shown.
                // Selecting an item only stores it; nothing is sent until the update button calls
                // requestUpdateAlarm.
                _alarmMax = Integer.parseInt((String) o);
                vibrate(80);
            }
        });

        // Raw list of the sixteen strings "-5" to "10"; the listener above relies on every item
        // being a numeric String.
        List list = new ArrayList();
        list.add("-5");
        list.add("-4");
        list.add("-3");
        list.add("-2");
        list.add("-1");
        list.add("0");
        list.add("1");
        list.add("2");
        list.add("3");
        list.add("4");
        list.add("5");
        list.add("6");
        list.add("7");
        list.add("8");
        list.add("9");
        list.add("10");
        _wheelView.setWheelData(list);

        this._drawerLayout = findViewById(R.id.loRouteDrawer);
        // Lets onDrawerOpened and onDrawerClosed keep the shared DRAWER_OPENED flag up to date.
        this._drawerLayout.setDrawerListener(this);
        this._drawerContentsLayoutLeft = (RelativeLayout) findViewById(R.id.loDrawerBodyLeft);

        int orientation = this.getResources().getConfiguration().orientation;
        int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        // The drawer takes the screen width divided by 2.2 in landscape or by 1.2 in portrait,
        // truncated to int; for example, 1080 px in portrait gives 1080 / 1.2 = 900 px, and 1920
        // px in landscape gives 872 px.
        int width = (int) (screenWidth / (orientation == Configuration.ORIENTATION_LANDSCAPE ? 2.2f : 1.2f));
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) _drawerContentsLayoutLeft.getLayoutParams();
        lp.width = width;
        this._drawerContentsLayoutLeft.setLayoutParams(lp);

        this._bDrawer = getImageButton(R.id.bDrawer);
        this._bDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _drawerLayout.openDrawer(_drawerContentsLayoutLeft);
            }
        });

        this.getRelativeLayout(R.id.rlAlarms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _drawerLayout.openDrawer(_drawerContentsLayoutLeft);
            }
        });

        this._alarmFrom = (TextInputLayout) findViewById(R.id.text_input_alarm_from1);
        this._alarmTo = (TextInputLayout) findViewById(R.id.text_input_alarm_to1);
        this._bLive = this.getButton(R.id.bLive);
        this._bToday = this.getButton(R.id.bToday);
        this._bYesterday = this.getButton(R.id.bYesterday);
        this._bWeek = this.getButton(R.id.bWeek);
        this._bMonth = this.getButton(R.id.bMonth);
        this._bUpdate = this.getButton(R.id.bAlarmUpdate);
        this._bResetDefaults = this.getButton(R.id.bResetDefaults);
        this._bResetOtherUsers = this.getButton(R.id.bResetOtherUsers);

        this._tvdeviceName = getTextView(R.id.tvDeviceName);
        // Tapping the name opens the nickname screen without the "isedit" extra, while the pencil
        // icon below passes isedit true.
        this._tvdeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(ACDevice.this, ACDeviceChangeNickname.class);
                startIntent.putExtra("deviceid", _deviceId);
                startActivity(startIntent);
            }
        });

        this.findViewById(R.id.ivChangeNickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(ACDevice.this, ACDeviceChangeNickname.class);
                startIntent.putExtra("deviceid", _deviceId);
                startIntent.putExtra("isedit", true);
                startActivity(startIntent);
            }
        });

        this._bFiltertype = (Spinner) this.findViewById(R.id.bFilterType);
        this._bTempType = (Spinner) this.findViewById(R.id.bTempType);
        this._bNext = this.getImageButton(R.id.bNext);
        this.registerClickEffect(this._bNext);
        this._bPrev = this.getImageButton(R.id.bPrev);
        this.registerClickEffect(this._bPrev);
        this._tvFrom = getTextView(R.id.tvFrom);
        this._tvSeparator = getTextView(R.id.tvSeparator);
        this._tvTo = getTextView(R.id.tvTo);

        // All five range buttons start in the unselected colour; onHistoryRequest repaints the
        // chosen one in the highlight colour and the rest back to this one.
        this._bLive.setBackgroundColor(Color.parseColor("#1884d5"));
        this._bToday.setBackgroundColor(Color.parseColor("#1884d5"));
        this._bYesterday.setBackgroundColor(Color.parseColor("#1884d5"));
        this._bWeek.setBackgroundColor(Color.parseColor("#1884d5"));
        this._bMonth.setBackgroundColor(Color.parseColor("#1884d5"));

        // Opens a web page in whatever app handles ACTION_VIEW for the URI.
        this.getRelativeLayout(R.id.rlDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/"));
                startActivity(browserIntent);
            }
        });
        Utils.PopulateTempTypeSpinners(this, this._bTempType, null, "Filter");
        this.getImageButton(R.id.bBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        this._bResetDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is stored in CacheTable before the confirmation is shown, so it is
                // already there when the answer returns.
                CacheTable.getInstance().addData(Data.SELECTED_DEVICEID_FOR_REMOVAL, _deviceId);
                // Replaces the first literal question mark in the message with the device name.
                // The mark is escaped because replaceFirst takes a regular expression, and the name
                // is quoted so that a "$" or "\" in it stays as it is. Confirming
                // returns CONFIRM_DEVICE_REMOVE to onActivityResult, which calls
                // requestDeviceRemove.
                ACDevice.this.onPopupSend(PopupType.YESNO, getMessage(R.string.label_confirmResetDeviceDefaults).replaceFirst("\\?", Matcher.quoteReplacement(_deviceName)),
                        RequestCodes.PROCEED, ResponseCodes.CONFIRM_DEVICE_REMOVE);
            }
        });
        this._bResetOtherUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the request straight away, with no confirmation step, unlike the reset
                // button above.
                requestDeviceRemoveOthers();
            }
        });
        this.getButton(R.id.bOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this._bUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // requestUpdateAlarm checks the values and may return without sending.
                requestUpdateAlarm();
            }
        });

        this._bNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons move the window by one filter offset; onDateChange refuses a step
                // that would start after the current time.
                onDateChange(true);
            }
        });
        this._bPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDateChange(false);
            }
        });
        this._bLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each range button passes its own type; pressing the button that is already
                // selected does nothing.
                onHistoryRequest(RefreshType.LIVE);
            }
        });
        this._bToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHistoryRequest(RefreshType.TODAY);
            }
        });
        this._bYesterday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHistoryRequest(RefreshType.YESTERDAY);
            }
        });
        this._bWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHistoryRequest(RefreshType.WEEK);
            }
        });
        this._bMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHistoryRequest(RefreshType.MONTH);
            }
        });
        this.getImageButton(R.id.bRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button, the swipe gesture and the 30-second task all go through
                // requestLiveData.
                requestLiveData();
            }
        });
        this.getButton(R.id.bArduWifiSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ACDevice.this, ACArduinoWifiList.class, false);
            }
        });
        this.getButton(R.id.bArduWifiStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets a flag so that only the answer to this request is shown by
                // onBroadcastNetworkOverride.
                requestArduWifiStatus();
            }
        });
        this.findViewById(R.id.tvDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDownloadDataReport();
            }
        });
        this.findViewById(R.id.ivConfigure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the first BARCODE_DATA reply has set _product, there are no Wi-Fi details
                // to pass, so the tap is ignored.
                if (_product == null) return;
                Intent startIntent = new Intent(ACDevice.this, ACWifiList.class);
                // Passes the product's SSID, BSSID, secret, barcode and id to the Wi-Fi list
                // screen as extras.
                startIntent.putExtra("ssid", _product.getSsid());
                startIntent.putExtra("mac", _product.getBssid());
                startIntent.putExtra("password", _product.getSecret());
                startIntent.putExtra("barcode", _product.getBarcode());
                startIntent.putExtra("deviceid", _product.getId());
                startActivity(startIntent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The refresh spinner is stopped by onDeviceUpdate, updateStatus, onDeviceNotFound or
        // onNetworkException, whichever reply arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestLiveData();
            }
        });

        // Sets the window to the whole picked day. For a picked date D, _to becomes D at 23:59:59
        // and _from becomes D at 00:00:00, which is 86 399 seconds apart on a day without a clock
        // change.
        DatePickerDialog.OnDateSetListener dateFrom = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                                  int dayOfMonth) {
                _myCalendar.set(Calendar.YEAR, year);
                _myCalendar.set(Calendar.MONTH, monthOfYear);
                _myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                _myCalendar.set(Calendar.HOUR_OF_DAY, 23);
                _myCalendar.set(Calendar.MINUTE, 59);
                _myCalendar.set(Calendar.SECOND, 59);

                // _to must be read before the hour is reset, because the same calendar is then
                // moved back to midnight to get _from.
                _to = (int) (_myCalendar.getTimeInMillis() / 1000);
                _myCalendar.set(Calendar.HOUR_OF_DAY, 0);
                _myCalendar.set(Calendar.MINUTE, 0);
                _myCalendar.set(Calendar.SECOND, 0);
                _from = (int) ((_myCalendar.getTimeInMillis() + (0 * 60 * 60 * 1000)) / 1000);

                post(new Runnable() {
                    @Override
                    public void run() {
                        _tvFrom.setText(_format.format(_from * 1000L));
                        _tvTo.setText(_format.format(_to * 1000L));
                        // Navigation and filter stay disabled until onHistoryReceive or
                        // onNetworkException enables them again, which stops a second window from
                        // being requested while one is pending.
                        setButtonClickable(_bNext, false);
                        setButtonClickable(_bPrev, false);
                        setButtonClickable(_bFiltertype, false);
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1",
                                _deviceId, String.valueOf(_from), String.valueOf(_to), "0", "48"));
                    }
                });
            }
        };
        this.findViewById(R.id.pickDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the year, month and day currently in _myCalendar.
                new DatePickerDialog(ACDevice.this, R.style.DialogTheme, dateFrom, _myCalendar
                        .get(Calendar.YEAR), _myCalendar.get(Calendar.MONTH),
                        _myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        this.registerClickEffect(this.findViewById(R.id.pickDate));

        this.getEditText(R.id.edAlarmTo1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the temperature screen only when the finger lifts, and passes the current
                // name and both alarm bounds; returning false lets the field handle the touch as
                // usual.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent startIntent = new Intent(ACDevice.this, ACProductTemprature.class);
                    startIntent.putExtra("deviceid", _deviceId);
                    startIntent.putExtra("devicename", _deviceName);
                    startIntent.putExtra("alarmMin", _alarmMin);
                    startIntent.putExtra("alarmMax", _alarmMax);
                    startActivity(startIntent);
                }
                return false;
            }
        });


        this.findViewById(R.id.product1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(ACDevice.this, ACDeviceChangeImage.class);
                // Uses the id of the ProductManager entry, not _deviceId, for the image screen.
                startIntent.putExtra("deviceid", _instance.getId());
                startActivity(startIntent);
            }
        });

        this.findViewById(R.id.rlNetwork).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each panel tap opens a dialog fragment; the show… methods skip the tap while the
                // same dialog is already visible.
                showDeviceNetwork();
            }
        });

        this.findViewById(R.id.rlAlarms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceAlarms();
            }
        });

        this.findViewById(R.id.rlSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceSettings();
            }
        });

        this.findViewById(R.id.rlService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDeviceServices();
            }
        });
        this.findViewById(R.id.bDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the temperatures dialog with whatever history has been received so far.
                showDeviceTemperatures();
            }
        });

    }

    private void requestDeviceData() {
        // Builds a bit mask of the fields to return; for example, with assumed ids ID = 1 and
        // NOTIFICATIONHISTORY = 64, the first request carries 1 | 64 = 65.
        int options = DataMapDevice.ID.getId();

        options |= DataMapDevice.NOTIFICATIONHISTORY.getId();
        HTTPNetworkController.getInstance()
                .sendPacket(BambasWebRequestDevices.Create("SEL_NOTIFICATION_HISTORY_BARCODE", _instance.getBarcode(), options));

        // Resetting the mask to ID alone keeps the notification-history bit out of the second
        // request.
        options = DataMapDevice.ID.getId();

        options |= DataMapDevice.CELSIUS.getId();
        options |= DataMapDevice.WIFIDATA.getId();
        options |= DataMapDevice.WIFISSID.getId();
        options |= DataMapDevice.ALARMMIN.getId();
        options |= DataMapDevice.ALARMMAX.getId();
        options |= DataMapDevice.OPTIONS.getId();
        options |= DataMapDevice.NICKNAME.getId();
        options |= DataMapDevice.IMAGEID.getId();
        HTTPNetworkController.getInstance()
                .sendPacket(BambasWebRequestDevices.Create("SEL_DEVICE_DATA_BY_BARCODE", _instance.getBarcode(), options));
    }

    private void onDownloadDataReport() {
        // A report needs both storage permissions; when either is missing, a request is made and
        // the method returns without a report, so the user must tap again after granting.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        if (!havePermissions(permissions)) {
            checkPermissions(ResponseCodes.PERMISSIONREQUEST.getId(), permissions);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getMessage(R.string.lDownloadReportTitle))
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // create a new document
                        PdfDocument document = new PdfDocument();

// create a page description
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(300, 600, 1).create();

// start a page
                        PdfDocument.Page page = document.startPage(pageInfo);


// write one line per data record
                        Paint paint = new Paint();
                        // y is the text baseline, starting 25 units from the top. Because ascent
                        // is negative, descent - ascent is the full line height, so each record is
                        // drawn one line lower, starting at x = 10.
                        int y = 25;
                        for (DeviceData data : _lastDeviceData) {
                            // Each line is the record's toString() drawn with a default Paint.
                            page.getCanvas().drawText(data.toString(), 10, y, paint);
                            y += paint.descent() - paint.ascent();
                        }
// finish the page
                        document.finishPage(page);
                        // Fixed path under the external storage root, so each download overwrites
                        // the previous report.
                        String targetPdf = Environment.getExternalStorageDirectory().getPath() + "/data/report/myPDFFile.pdf";
                        File filePath = new File(targetPdf);
                        // Creates the report folders on the first download, since FileOutputStream
                        // does not create missing parent folders.
                        if (!filePath.getParentFile().exists())
                            filePath.getParentFile().mkdirs();
// write the document content
                        try (FileOutputStream out = new FileOutputStream(filePath)) {
                            document.writeTo(out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton("Cancel", null);
// Create the AlertDialog object and show it
        builder.create().show();

    }

    private void requestUpdateNotifications(boolean isEnabled) {
        // The update key, the value "1" or "0", and the device id are sent together.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_NOTIFICATIONS_TEMPERATURE", isEnabled ? "1" : "0", _deviceId));
    }

    private void onNotificationsChanged(String deviceid, String value) {
        // Broadcasts for other devices are ignored, matching ids without regard to case.
        if (!this._deviceId.equalsIgnoreCase(deviceid))
            return;

        // Only the value 1 counts as enabled; any other number shows the red badge, and a value
        // that is not a number makes parseInt throw NumberFormatException.
        final boolean enabled = Integer.parseInt(value) == 1;
        post(new Runnable() {
            @Override
            public void run() {
                ACDevice.this.getTextView(R.id.tvStatusAlarms).setBackgroundResource(enabled ? R.drawable.shape_round_green : R.drawable.shape_round_red);
            }
        });
    }

    private void onNotificationsTemperatureChanged(String deviceid, String value) {
        if (!this._deviceId.equalsIgnoreCase(deviceid))
            return;

        // Same rule as onNotificationsChanged: only "1" turns the alarm badge green.
        final boolean enabled = Integer.parseInt(value) == 1;
        post(new Runnable() {
            @Override
            public void run() {
                ACDevice.this.getTextView(R.id.tvStatusAlarms).setBackgroundResource(enabled ? R.drawable.shape_round_green : R.drawable.shape_round_red);
            }
        });
    }

    /**
     * Same parsing as the other notification handlers, but it updates the service badge.
     */
    private void onNotificationsMaintenanceChanged(String deviceid, String value) {
        if (!this._deviceId.equalsIgnoreCase(deviceid))
            return;

        final boolean enabled = Integer.parseInt(value) == 1;
        post(new Runnable() {
            @Override
            public void run() {
                ACDevice.this.getTextView(R.id.tvStatusService).setBackgroundResource(enabled ? R.drawable.shape_round_green : R.drawable.shape_round_red);
            }
        });
    }

    /**
     * Reloads the picture from the image id now held in _instance.
     */
    private void onImageChanged(String deviceid, String value) {
        if (!this._deviceId.equalsIgnoreCase(deviceid))
            return;

        post(new Runnable() {
            @Override
            public void run() {
                Uri imgUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/" + _instance.getImageId());
                ((ImageView) findViewById(R.id.product1)).setImageURI(imgUri);
            }
        });
    }

    /**
     * The switch decides both controls: when it is checked, the update button and the wheel are
     * enabled; otherwise both are disabled.
     */
    private void validateNotificationFields() {
        post(new Runnable() {
            @Override
            public void run() {
                if (getSwitch(R.id.swNotifications).isChecked()) {
                    setButtonClickable(_bUpdate, true);
                    _wheelView.setEnabled(true);
                } else {
                    setButtonClickable(_bUpdate, false);
                    _wheelView.setEnabled(false);
                }
            }
        });
    }

    private void initChart() {
        // Marker view shown over a highlighted point while the user touches the chart.
        TemperatureMarkerView mv = new TemperatureMarkerView(this, R.layout.marker_layout);
        _chart.setMarker(mv); // Set the marker to the chart
        _chart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Clearing the highlight on finger lift hides the marker; returning false leaves
                // panning and zooming to the chart.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    _chart.highlightValue(null);
                }
                return false;
            }
        });

        _chart.getAxis(YAxis.AxisDependency.LEFT).setTextColor(Color.WHITE);
        _chart.setPinchZoom(true);
        // A scale factor of 1 on both axes leaves the current zoom unchanged.
        _chart.zoom(1, 1, 0, 0);
        _chart.getAxisLeft().setTextSize(10);
        _chart.setExtraBottomOffset(8f);
        // An empty description and empty no-data text keep the chart free of library default text.
        Description desc = new Description();
        desc.setText("");
        _chart.setDescription(desc);
        _chart.setNoDataText("");
        _chart.getLegend().setEnabled(false);
        _chart.getAxisLeft().setEnabled(true);
        _chart.getAxisRight().setEnabled(false);
        _chart.getXAxis().setDrawGridLines(false);
        _chart.getAxisLeft().setDrawGridLines(false);
        _chart.getAxisRight().setDrawGridLines(false);

        _chart.getAxisLeft().setDrawAxisLine(false);
        _chart.getAxisLeft().setDrawLabels(true);
        _chart.getAxisRight().setDrawLabels(false);
        _chart.setScaleEnabled(true);
    }

    private void onDateChange(boolean isNext) {
        // Locked on the activity, so taps that run at the same time apply their shifts one after
        // another.
        synchronized (this) {
            if (isNext) {
                // Moves to midnight at the start of the day that would hold the new end. For
                // example, with an assumed offset of 1 day and _to at today 23:59:59, the result
                // is tomorrow 00:00, which is after now, so the step is refused.
                _dateSelection.setTimeInMillis((_to + (_filterType.getOffset() * 86400L)) * 1000L);
                _dateSelection.set(Calendar.HOUR_OF_DAY, 0);
                _dateSelection.set(Calendar.MINUTE, 0);
                _dateSelection.set(Calendar.SECOND, 0);
                _dateSelection.set(Calendar.MILLISECOND, 0);

                if (_dateSelection.getTimeInMillis() > System.currentTimeMillis()) return;
                // Both bounds move by offset × 86 400 seconds, so with an offset of 7 the window
                // shifts by 604 800 s.
                _from += (_filterType.getOffset() * 86400);
                _to += (_filterType.getOffset() * 86400);
            } else {
                _from -= (_filterType.getOffset() * 86400);
                _to -= (_filterType.getOffset() * 86400);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    _tvFrom.setText(_format.format(_from * 1000L));
                    _tvTo.setText(_format.format(_to * 1000L));
                }
            });

            // Cancelling the pending request and scheduling a new one 1000 ms later means a quick
            // series of taps sends only the last window.
            if (_temperaturesTask != null) {
                _temperaturesTask.cancel(true);
                _temperaturesTask = null;
            }
            _temperaturesTask = ThreadPoolManager.getInstance().scheduleGeneral(new Runnable() {
                @Override
                public void run() {
                    setButtonClickable(_bNext, false);
                    setButtonClickable(_bPrev, false);
                    setButtonClickable(_bFiltertype, false);
                    HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1",
                            _deviceId, String.valueOf(_from), String.valueOf(_to), "0", "48"));
                }
            }, 1 * 1000L);
        }

    }

    private void onFilterTypeSelect(int position) {
        // Navigation stays disabled until the history for the new window arrives.
        setButtonClickable(_bNext, false);
        setButtonClickable(_bPrev, false);
        setButtonClickable(_bFiltertype, false);
        System.out.println("onFilterTypeSelect : " + position);
        Calendar cal = Calendar.getInstance();
        // Positions other than 0 and 1 keep the previous filter and window but still request it
        // below.
        switch (position) {
            case 0:
                this._filterType = FilterType.DAY;
                this._tvTo.setVisibility(View.VISIBLE);
                this._tvSeparator.setVisibility(View.GONE);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);

                // DAY window: today from 00:00:00 to 23:59:59.
                _to = (int) (cal.getTimeInMillis() / 1000);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                _from = (int) (cal.getTimeInMillis() / 1000);
                break;
            case 1:
                this._filterType = FilterType.WEEK;
                this._tvTo.setVisibility(View.VISIBLE);
                this._tvSeparator.setVisibility(View.VISIBLE);

                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);

                _to = (int) (cal.getTimeInMillis() / 1000);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                _from = (int) (cal.getTimeInMillis() / 1000);
                // WEEK window: it ends today at 23:59:59 and starts at today's midnight minus the
                // offset in days; with an assumed offset of 7, _from is midnight minus 604 800 s.
                _from -= _filterType.getOffset() * 86400;
                break;
        }

        // The labels and the request are posted after the window is set, so both use the same
        // _from and _to.
        post(new Runnable() {
            @Override
            public void run() {
                _tvFrom.setText(_format.format(_from * 1000L));
                _tvTo.setText(_format.format(_to * 1000L));
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1",
                        _deviceId, String.valueOf(_from), String.valueOf(_to), "0", "48"));
            }
        });

    }

    private void onTempTypeSelect(int position) {
        System.out.println("onTempTypeSelect : " + position);
        // Position 0 is Celsius and position 1 Fahrenheit; any other position leaves the unit as
        // it was.
        switch (position) {
            case 0:
                this._tempType = TemperatureType.CELSIUS;
                break;
            case 1:
                this._tempType = TemperatureType.FAHRENHEIT;
                break;
        }
    }

    private void requestArduWifiStatus() {
        post(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the packet goes out, so an answer that arrives quickly is
                // still recognised as this screen's own.
                _wifiStatusAsked = true;
                showProgressDialog(getMessage(R.string.lPleasewait));
                HTTPNetworkController.getInstance().sendPacket(ARDURequestWifiStatus.Create());
            }
        });
    }

    private void onHistoryRequest(RefreshType refreshType) {
        // Selecting the type already shown returns early, which also keeps a second TODAY poll
        // from being scheduled.
        if (this._refreshType == refreshType) return;
        this._refreshType = refreshType;
        // The 5-second poll runs only while TODAY is selected.
        if (refreshType != RefreshType.TODAY) {
            if (this._refreshTodayTask != null) {
                this._refreshTodayTask.cancel(true);
                this._refreshTodayTask = null;
            }
        }
        System.out.println("onHistoryRequest: " + refreshType);

        // The old chart and entries are dropped before the new window's reply arrives.
        this._chart.clear();
        this._liveData.clear();
        switch (_refreshType) {
            // LIVE only clears the chart and leaves the button colours unchanged.
            case LIVE:


                break;

            case TODAY:
                this._bLive.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bToday.setBackgroundColor(Color.parseColor("#e60000"));
                this._bYesterday.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bWeek.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bMonth.setBackgroundColor(Color.parseColor("#1884d5"));

                // The TODAY bounds are computed once when TODAY is chosen, and the poll below
                // resends the same bounds every 5000 ms, starting at once.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long todayFrom = (int) (cal.getTimeInMillis() / 1000);
                System.out.println(todayFrom);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MILLISECOND, 0);
                long todayTo = (int) (cal.getTimeInMillis() / 1000);
                System.out.println(todayTo);
                if (this._refreshTodayTask == null) {
                    this._refreshTodayTask = ThreadPoolManager.getInstance().scheduleGeneralAtFixedRate(
                            () -> HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1",
                                    _deviceId, String.valueOf(todayFrom), String.valueOf(todayTo), "0", "48")), 0, 5 * 1000);
                }
                break;
            case YESTERDAY:
                this._bLive.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bToday.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bYesterday.setBackgroundColor(Color.parseColor("#e60000"));
                this._bWeek.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bMonth.setBackgroundColor(Color.parseColor("#1884d5"));

                Calendar cal1 = Calendar.getInstance();
                cal1.set(Calendar.HOUR_OF_DAY, 0);
                cal1.set(Calendar.MINUTE, 0);
                cal1.set(Calendar.SECOND, 0);
                cal1.set(Calendar.MILLISECOND, 0);
                // Yesterday is today's midnight and 23:59:59 each moved back 86 400 s; for
                // example, today's midnight T gives the window T − 86 400 to T − 1.
                long yesterdayFrom = (int) (cal1.getTimeInMillis() / 1000) - 86400;
                cal1.set(Calendar.HOUR_OF_DAY, 23);
                cal1.set(Calendar.MINUTE, 59);
                cal1.set(Calendar.SECOND, 59);
                cal1.set(Calendar.MILLISECOND, 0);
                long yesterdayTo = (int) (cal1.getTimeInMillis() / 1000) - 86400;
                post(new Runnable() {
                    @Override
                    public void run() {
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1",
                                _deviceId, String.valueOf(yesterdayFrom), String.valueOf(yesterdayTo), "0", "48"));
                    }
                });

                break;
            case WEEK:
                this._bLive.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bToday.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bYesterday.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bWeek.setBackgroundColor(Color.parseColor("#e60000"));
                this._bMonth.setBackgroundColor(Color.parseColor("#1884d5"));
                // WEEK is a rolling window that ends at the current second and begins 7 × 86 400 =
                // 604 800 s earlier, not aligned to midnight.
                final long weekTo = (int) (System.currentTimeMillis() / 1000);
                System.out.println(weekTo);
                final long weekFrom = weekTo - 7 * 86400;
                System.out.println(weekFrom);
                post(new Runnable() {
                    @Override
                    public void run() {
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1",
                                _deviceId, String.valueOf(weekFrom), String.valueOf(weekTo), "0", "56"));
                    }
                });
                break;
            case MONTH:
                this._bLive.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bToday.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bYesterday.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bWeek.setBackgroundColor(Color.parseColor("#1884d5"));
                this._bMonth.setBackgroundColor(Color.parseColor("#e60000"));
                final long monthTo = (int) (System.currentTimeMillis() / 1000);
                System.out.println(monthTo);
                // MONTH is the last 30 × 86 400 = 2 592 000 s, ending now.
                final long monthFrom = monthTo - 30 * 86400;
                System.out.println(monthFrom);
                post(new Runnable() {
                    @Override
                    public void run() {
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1",
                                _deviceId, String.valueOf(monthFrom), String.valueOf(monthTo), "0", "120"));
                    }
                });

                break;


        }
    }

    private void requestUpdateAlarm() {
        // The lower bound is always sent as -127; only the upper bound comes from the wheel, so
        // picking 3 sends "-127" and "3".
        String alarmMin = "-127";
        String alarmMax = String.valueOf(_alarmMax);

        if (Utils.isAtLeastOneNullString(alarmMin, alarmMax)) {
            showOkMessage(getMessage(R.string.label_missingcredentials));
            return;
        }

        if (!Utils.isNumeric(alarmMin) || !Utils.isNumeric(alarmMax))
            return;

        // The range checks accept values from -127 to 127, and the maximum must not be below the
        // minimum; each failure shows a toast, vibrates for 500 ms and sends nothing.
        if (Integer.parseInt(alarmMin) < -127) {
            Toast.makeText(this, getMessage(R.string.lDeviceAlarmMin), Toast.LENGTH_SHORT).show();
            this.vibrate(500);
            return;
        }

        if (Integer.parseInt(alarmMax) > 127) {
            Toast.makeText(this, getMessage(R.string.lDeviceAlarmMax), Toast.LENGTH_SHORT).show();
            this.vibrate(500);
            return;
        }

        if (Integer.parseInt(alarmMax) < Integer.parseInt(alarmMin)) {
            Toast.makeText(this, getMessage(R.string.lDeviceAlarmMax), Toast.LENGTH_SHORT).show();
            this.vibrate(500);
            return;
        }

        // The update button stays disabled until onAlarmUpdated, updateStatus, onDeviceNotFound or
        // onNetworkException enables it again.
        setButtonClickable(this._bUpdate, false);

        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_ALARMS_BY_ID", alarmMin, alarmMax, _deviceId));
    }

    private void requestLiveData() {
        post(new Runnable() {
            @Override
            public void run() {
                // The live request is posted, while requestDeviceData below runs straight away on
                // the calling thread, which for the 30-second task is a pool thread.
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDevices.Create("SEL_ALL_BY_BARCODE", _deviceId));
            }
        });

        requestDeviceData();
    }

    private void requestTemprature(boolean loader) {

        post(new Runnable() {
            @Override
            public void run() {

                // Shows the swipe spinner only when asked to, then requests data with the device
                // id alone.
                if (loader)
                    mSwipeRefreshLayout.setRefreshing(true);
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceData.Create("SEL_ALL_OVERRIDE_1", _deviceId));
            }
        });
    }

    private void onDeviceUpdate(ProductInstance instance) {
        // Keeps the broadcast product for the configure button; the values copied below come from
        // _instance, while the temperature and title shown come from the broadcast product.
        this._product = instance;
        post(new Runnable() {
            @Override
            public void run() {
                if (isDrawerOpen())
                    _drawerLayout.closeDrawers();
                mSwipeRefreshLayout.setRefreshing(false);

                // Refreshes the alarm bounds, name and options from the ProductManager entry
                // before they are used to set the wheel and the fields.
                _alarmMax = _instance.getAlarmMax();
                _alarmMin = _instance.getAlarmMin();
                _deviceName = _instance.getTitle();
                _options = _instance.getOptions();

                _wheelView.setSelection(_alarmMax + 5);
                getEditText(R.id.edAlarmFrom1).setText(String.valueOf(_alarmMin));
                getEditText(R.id.edAlarmTo1).setText(String.valueOf(_alarmMax));

                ((TextView) findViewById(R.id.tvTempValue)).setText(String.valueOf(instance.getCelsius() + "°C"));
                ((TextView) findViewById(R.id.tvDeviceName)).setText(String.valueOf(instance.getTitle()));

                Uri imgUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/" + _instance.getImageId());
                ((ImageView) findViewById(R.id.product1)).setImageURI(imgUri);

                // Empty Wi-Fi data counts as a full 100 % signal; otherwise the dBm string is
                // parsed and converted, and a string that is not a number makes parseInt throw
                // NumberFormatException.
                int signalPercent = _instance.getWifiData().isEmpty() ? 100 : Utils.dbmToPercent(Integer.parseInt(_instance.getWifiData()));
                // Below Config.WARNING_SIGNAL_PERCENT the second network view replaces the first.
                if (signalPercent < Config.WARNING_SIGNAL_PERCENT) {
                    findViewById(R.id.tvNetwork).setVisibility(View.GONE);
                    findViewById(R.id.tvNetwork2).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.tvNetwork).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvNetwork2).setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateStatus(DeviceData data) {
        post(new Runnable() {
            @Override
            public void run() {
                // Any reading ends a pending refresh spinner and progress dialog and enables the
                // update button again.
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressDialog();
                setButtonClickable(_bUpdate, true);
                // Status 0 shows the numeric temperature and keeps it as _lastTemp, 1 shows "DEF",
                // 2 shows "DEFC", and any other value leaves the text as it was.
                switch (data.getDefrostStatus()) {
                    case 0:
                        _lastTemp = data.getTemprature();
                        ((TextView) findViewById(R.id.tvTempValue)).setText(String.valueOf(data.getTemprature()));
                        break;
                    case 1:
                        ((TextView) findViewById(R.id.tvTempValue)).setText("DEF");
                        break;
                    case 2:
                        ((TextView) findViewById(R.id.tvTempValue)).setText("DEFC");
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Called when a drawer's position changes.
     *
     * @param drawerView  The child view that was moved
     * @param slideOffset The new offset of this drawer within its range, from 0-1
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * Called when a drawer has settled in a completely closed state.
     *
     * @param drawerView Drawer view that is now closed
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        // Stored in CacheTable so that isDrawerOpen can read the state without asking the
        // DrawerLayout.
        this.setDrawerOpen(false);
    }

    /**
     * Called when the drawer motion state changes.
     *
     * @param newState The new drawer motion state. One of
     * {@link DrawerLayout#STATE_IDLE},
     * {@link DrawerLayout#STATE_DRAGGING} or
     * {@link DrawerLayout#STATE_SETTLING}.
     */
    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        this.setDrawerOpen(true);
    }

    private boolean isDrawerOpen() {
        // Reads the shared flag that the drawer callbacks and onDestroy write.
        return CacheTable.getInstance().getBoolean(Data.DRAWER_OPENED);
    }

    private void setDrawerOpen(boolean opened) {
        System.out.println("setDrawerOpen: " + opened);
        CacheTable.getInstance().addData(Data.DRAWER_OPENED, opened);
    }


    private void renderChart(final List<Entry> values) {
        // An empty list clears the chart and redraws it empty; onHistoryReceive never passes an
        // empty list, because it adds a placeholder reading first.
        if (values.size() == 0) {
            _chart.clear();
            _chart.invalidate();
            return;
        }
        XAxis x = _chart.getXAxis();
        YAxis y = _chart.getAxisLeft();
        y.setTextColor(Color.BLACK);

        x.setGranularity(1f);
        x.setGranularityEnabled(true);
        x.setDrawGridLines(false);
        // Finds the lowest and highest y. For example, readings of 2.0, 4.5 and 6.5 give min 2.0
        // and max 6.5.
        float minYValue = values.get(0).getY();
        float maxYValue = values.get(0).getY();
        for (Entry value : values) {
            if ((value.getY() < minYValue)) {
                minYValue = value.getY();
            }
            if ((value.getY() > maxYValue)) {
                maxYValue = value.getY();
            }
        }
        // The y axis is fixed to min − CHARTOFFSET and max + CHARTOFFSET only when there are more
        // than five points; with five or fewer, the chart sets its own range.
        if (values.size() > 5) {
            y.setAxisMinimum(minYValue - Config.CHARTOFFSET);
            y.setAxisMaximum(maxYValue + Config.CHARTOFFSET);
        }


        x.setTextColor(Color.BLACK);
        x.setTextSize(10f);
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        // DAY labels the x axis with times and WEEK with dates; both formatters map an entry's
        // position back into _tempratures.
        switch (_filterType) {

            case DAY:
                x.setValueFormatter(new ChartXAxisTime(this._tempratures));
                break;
            case WEEK:
                x.setValueFormatter(new ChartXAxisDate(this._tempratures));
                break;
        }


        LineDataSet set1 = new LineDataSet(values, "data");

        set1.setDrawCircles(false);

        // line colour per point, by defrost status
        int[] colors = new int[_tempratures.size()];
        for (int i = 0; i < this._tempratures.size(); i++) {
            switch (_tempratures.get(i).getDefrostStatus()) {
                case 0:
                    colors[i] = _baseGraphColor;
                    break;
                case 1:
                    colors[i] = _baseGraphColorCD;
                    break;
                case 2:
                    colors[i] = _baseGraphColorDEF;
                    break;
            }

        }
        set1.setColors(colors);
        LineData data = new LineData(set1);
        // Point values are not drawn; the marker shows them on touch.
        data.setDrawValues(false);


        _chart.animateY(500);
        _chart.setTouchEnabled(true);
        // The old data is cleared just before the new set is attached, so only this window is
        // shown.
        _chart.clear();
        _chart.setData(data);
        _chart.invalidate();

    }

    private void onHistoryReceive(List<DeviceData> data) {
        post(new Runnable() {
            @Override
            public void run() {
                _liveData.clear();
                // Keeps the received list itself; the placeholder added below when it is empty is
                // therefore also what the report and the temperatures dialog see.
                _lastDeviceData = data;
                System.out.println("size: " + data.size());
                if (data.isEmpty()) {
                    // With no readings, one placeholder reading is added so that the chart draws a
                    // single point instead of staying blank.
                    data.add(DeviceData.Create(6.0f, 1611832360, (byte) 0));
                }
                for (DeviceData value : data) {
                    // The x value is the count of entries so far, so the readings land at x = 0,
                    // 1, 2 and so on, in the order received.
                    _liveData.add(new Entry(_liveData.size(), value.getTemprature()));
                }

                _tempratures.clear();
                _tempratures.addAll(data);
                renderChart(_liveData);
                // Receiving history ends the wait that the filter, date picker and prev/next
                // requests started.
                setButtonClickable(_bNext, true);
                setButtonClickable(_bPrev, true);
                setButtonClickable(_bFiltertype, true);
            }
        });
    }

    private void requestDeviceRemoveOthers() {
        post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog shown here is closed by whichever reply handler calls
                // hideProgressDialog next.
                showProgressDialog(getMessage(R.string.lPleasewait));
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_USERID_REMOVE_OTHERS", _deviceId));
            }
        });
    }

    private void requestDeviceRemove() {
        post(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getMessage(R.string.lPleasewait));
                // Asks the server to store the ERA_WIFI command for this device; the COMMAND_DATA
                // reply reaches onDeviceCommand, which closes this progress dialog.
                HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceCommandCreate.Create(_deviceId, DeviceCommand.ERA_WIFI.getCommand(), _deviceId));
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without a barcodedev extra, the nickname screen is opened in create mode (isedit false),
        // once for this screen.
        if (this._barcodeDev == null) {
            Intent startIntent = new Intent(ACDevice.this, ACDeviceChangeNickname.class);
            startIntent.putExtra("deviceid", _instance.getId());
            startIntent.putExtra("isedit", false);
            startActivity(startIntent);
            // Asked once: the nickname screen stores the barcode with the name, and on the way
            // back onStart runs again.
            this._barcodeDev = "";
        }
        // Fills both alarm fields from the current bounds each time the screen starts.
        getEditText(R.id.edAlarmFrom1).setText(String.valueOf(_alarmMin));
        getEditText(R.id.edAlarmTo1).setText(String.valueOf(_alarmMax));
        // getAndSet clears the flag, so DEL_NOTIFICATIONS is sent once per activity instance even
        // though onStart runs on every return to the foreground. Without extras it stays false.
        if (_notifications.getAndSet(false)) {
            HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("DEL_NOTIFICATIONS", _deviceId));
        }
        // Device fields and notification history are requested again on every start, in addition
        // to the requests that onResume schedules.
        requestDeviceData();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        // Navigation and the filter are disabled while there is no connection and enabled again by
        // onAuthedicated.
        setButtonClickable(_bNext, false);
        setButtonClickable(_bPrev, false);
        setButtonClickable(_bFiltertype, false);
    }

    @Override
    protected void onAuthedicated() {
        // The buttons are enabled before the base class handles the authentication.
        setButtonClickable(_bNext, true);
        setButtonClickable(_bPrev, true);
        setButtonClickable(_bFiltertype, true);
        super.onAuthedicated();
    }

    private void onDeviceNotFound() {
        post(new Runnable() {
            @Override
            public void run() {
                // Ends every wait this screen may have started and tells the user the device is
                // not online.
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressDialog();
                setButtonClickable(_bUpdate, true);
                showOkMessage(getMessage(R.string.lDeviceNotOnline));
            }
        });
    }

    /**
     * The command was stored; closes the progress requestDeviceRemove opened.
     */
    private void onDeviceCommand() {
        post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
            }
        });
    }

    private void onDeviceUpdated() {
        // Asks for fresh device data after the server confirms an update, which also refreshes the
        // views through the replies.
        this.checkMaintenance();
        post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                requestLiveData();
            }
        });
    }

    private void onDeviceRemoved() {
        post(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                // Calling the base class's onBackPressed skips this class's drawer check, so the
                // screen closes even if the drawer is open.
                ACDevice.super.onBackPressed();
            }
        });
    }


    @Override
    protected int[] getControlID() {
        return ControlID;
    }

    @Override
    protected int getLayoutID() {
        // Layout inflated for this screen.
        return R.layout.activity_device;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // DRAWER_OPENED lives in the shared CacheTable, so it is reset here so that another screen
        // does not read this screen's open state.
        setDrawerOpen(false);
        // Both repeating tasks are cancelled here as well, since onPause handles only the live
        // refresh.
        if (this._liveDataRefreshTask != null) {
            this._liveDataRefreshTask.cancel(true);
            this._liveDataRefreshTask = null;
        }
        if (this._refreshTodayTask != null) {
            this._refreshTodayTask.cancel(true);
            this._refreshTodayTask = null;
        }
    }

    private void onAlarmUpdated(String deviceid, String value) {
        // Ignores replies for other devices; the value is parsed into _alarmMax before posting,
        // and a value that is not a number throws NumberFormatException.
        if (!this._deviceId.equalsIgnoreCase(deviceid))
            return;

        this._alarmMax = Integer.parseInt(value);
        post(new Runnable() {
            @Override
            public void run() {
                // Moves the wheel to the confirmed value, enables the update button again and
                // confirms to the user.
                _wheelView.setSelection(_alarmMax + 5);
                setButtonClickable(_bUpdate, true);
                showOkMessage(R.string.lDeviceAlarmNotifications);
            }
        });
    }

    private void showDeviceAlarms() {
        post(new Runnable() {
            @Override
            public void run() {
                // Skips the tap while this dialog is already on screen, so two copies are not
                // stacked; each show… method below follows the same rule.
                if (_fragmentDeviceAlarms != null && _fragmentDeviceAlarms.isVisible())
                    return;
                _fragmentDeviceAlarms = FragmentDeviceAlarms.newInstance(ACDevice.this._deviceId);
                _fragmentDeviceAlarms.show(getSupportFragmentManager(), "_fragmentDeviceAlarms");
            }
        });
    }

    private void showDeviceSettings() {
        post(new Runnable() {
            @Override
            public void run() {
                if (_fragmentDeviceSettings != null && _fragmentDeviceSettings.isVisible())
                    return;
                _fragmentDeviceSettings = FragmentDeviceSettings.newInstance(ACDevice.this._deviceId);
                _fragmentDeviceSettings.show(getSupportFragmentManager(), "_fragmentDeviceSettings");
            }
        });
    }

    private void showDeviceTemperatures() {
        post(new Runnable() {
            @Override
            public void run() {
                if (_fragmentDeviceTemperatures != null && _fragmentDeviceTemperatures.isVisible())
                    return;
                // Passes _lastDeviceData as it is now, which is empty until the first history
                // reply.
                _fragmentDeviceTemperatures = FragmentDeviceTempratures.newInstance(ACDevice.this._deviceId, _lastDeviceData);
                _fragmentDeviceTemperatures.show(getSupportFragmentManager(), "_fragmentDeviceTemperatures");
            }
        });
    }

    private void showDeviceServices() {
        post(new Runnable() {
            @Override
            public void run() {
                if (_fragmentDeviceServices != null && _fragmentDeviceServices.isVisible())
                    return;
                _fragmentDeviceServices = FragmentDeviceServices.newInstance(ACDevice.this._deviceId);
                _fragmentDeviceServices.show(getSupportFragmentManager(), "_fragmentDeviceServices");
            }
        });
    }

    private void showDeviceNetwork() {
        post(new Runnable() {
            @Override
            public void run() {
                if (_fragmentDeviceNetwork != null && _fragmentDeviceNetwork.isVisible())
                    return;
                _fragmentDeviceNetwork = FragmentDeviceNetwork.newInstance(ACDevice.this._deviceId);
                _fragmentDeviceNetwork.show(getSupportFragmentManager(), "_fragmentDeviceNetwork");
            }
        });
    }

    private void onSystemError(Systemmessage systemMessage) {
        // Shows a fixed message with the system message id in parentheses.
        showOkMessage("Σφάλμα συστήματος με κωδικό (" + systemMessage.getSystemMessageId() + ")");
    }

    @Override
    protected void onNetworkException(HTTPServerPacket packet) {
        post(new Runnable() {
            @Override
            public void run() {
                // After a failed request, every control a request disabled is enabled again, and
                // any spinner or progress dialog is ended.
                setButtonClickable(_bNext, true);
                setButtonClickable(_bPrev, true);
                setButtonClickable(_bFiltertype, true);
                setButtonClickable(_bUpdate, true);
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressDialog();
            }
        });
    }

    private void checkMaintenance() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only answers to the PROCEED request are handled: device removal sends the ERA_WIFI
        // command through requestDeviceRemove, and reset-to-defaults posts UP_RESET_TO_DEFAULTS.
        if (requestCode == RequestCodes.PROCEED.getId()) {
            if (resultCode == ResponseCodes.CONFIRM_DEVICE_REMOVE.getId())
                requestDeviceRemove();
            else if (resultCode == ResponseCodes.CONFIRM_DEVICE_RESET_DEFAULTS.getId()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_RESET_TO_DEFAULTS", _deviceId));
                    }
                });
            }

        }
    }

    @Override
    protected Object onBroadcastApplicationOverride(BroadcastTypeApplication broadcastType, Object args) {
        // data stays null unless args is an Object[], so each case that reads data[0] or data[1]
        // depends on the sender passing an array. BARCODE_DATA, DEVICEDATA_DATA_HISTORY and
        // ON_SYSTEM_ERROR cast args directly instead.
        Object[] data = null;
        if (args instanceof Object[]) {
            data = (Object[]) args;
        }

        switch (broadcastType) {
            case ONAUTHEDICATED:
                onAuthedicated();
                break;
            case COMMAND_DATA:
                onDeviceCommand();
                break;
            case UP_DEVICE_ALARM_MAX:
                onAlarmUpdated((String) data[0], (String) data[1]);
                break;
            case DEVICE_UPDATED:
                onDeviceUpdated();
                break;
            case DEVICE_REMOVED:
                onDeviceRemoved();
                break;
            case DEVICE_NOT_FOUND:
                onDeviceNotFound();
                break;
            case BARCODE_DATA:
                onDeviceUpdate((ProductInstance) args);
                break;
            case DEVICEDATA_DATA:
                // The reading is the first element of the array.
                updateStatus((DeviceData) data[0]);
                break;
            case DEVICEDATA_DATA_HISTORY:
                onHistoryReceive((List<DeviceData>) args);
                break;
            case ON_SYSTEM_ERROR:
                onSystemError((Systemmessage) args);
                break;
            case UP_NOTIFICATIONS:
                onNotificationsChanged((String) data[0], (String) data[1]);
                break;
            case UP_NOTIFICATIONS_TEMPERATURE:
                onNotificationsTemperatureChanged((String) data[0], (String) data[1]);
                break;
            case UP_NOTIFICATIONS_MAINTENANCE:
                onNotificationsMaintenanceChanged((String) data[0], (String) data[1]);
                break;

            case UP_DEVICE_IMAGEID:
                onImageChanged((String) data[0], (String) data[1]);
                break;
            default:
                // Both a handled and an unhandled type return the base class's result; handled
                // types run their handler first.
                return super.onBroadcastApplicationOverride(broadcastType, args);
        }
        return super.onBroadcastApplicationOverride(broadcastType, args);
    }

    @Override
    protected Object onBroadcastNetworkOverride(BroadcastTypeNetwork broadcastType, Object args) {
        Object[] data = null;
        if (args instanceof Object[]) {
            data = (Object[]) args;
        }

        switch (broadcastType) {
            case FILTER_TYPE_SELECT:
                // Both spinner broadcasts carry the selected position as an Integer in args.
                onFilterTypeSelect((Integer) args);
                break;
            case TEMP_TYPE_SELECT:
                onTempTypeSelect((Integer) args);
                break;
            case ARDUINO_WIFI_STATUS:
                System.out.println((ARDUWifiStatus) data[0] + " / " + (String) data[1]);
                // Only the answer to this screen's own question closes its wait and is shown;
                // the Wi-Fi setup screen above it polls the same status.
                if (_wifiStatusAsked) {
                    _wifiStatusAsked = false;
                    hideProgressDialog();
                    // Replaces the first question mark in the status label with the status's own
                    // message.
                    showOkMessage(getMessage(R.string.label_devicestatus).replaceFirst("\\?", ((ARDUWifiStatus) data[0]).getMessage()));
                }
                break;

            default:
                return super.onBroadcastNetworkOverride(broadcastType, args);
        }
        return super.onBroadcastNetworkOverride(broadcastType, args);
    }

}
