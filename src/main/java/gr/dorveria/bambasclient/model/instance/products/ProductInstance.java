/*
 * Holds one device's state as parsed from a server JSON object and lets it be changed later.
 * Create(JSONObject) reads the required and optional keys, fills in defaults, and passes the
 * values to the constructor. updateObject later rewrites only the fields whose DataMapDevice bits
 * are set in a mask, using the same keys and defaults. Options are a bit field changed with
 * addOptions and removeOptions and tested with hasOption. Numeric temperature text is rounded to
 * two decimals in the constructor and in setCelsius.
 */
package gr.dorveria.bambasclient.model.instance.products;

import com.dalderia.types.AlarmType;
import com.dalderia.types.ChargingState;
import com.dalderia.types.DataMapDevice;
import com.dalderia.types.DeviceStatus;
import com.dalderia.types.DeviceType;
import com.dalderia.utils.Utils;

import gr.dorveria.bambasclient.model.instance.NotificationData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envelope of device data.
 */
public final class ProductInstance
{
    private String _id;
    private String _bssid;
    private String _ssid;
    private String _barcode;
    private String _barcodeDev;

    private String _wifissid;
    private String _wifidata;

    private String _secret;
    private String _title;
    private DeviceStatus _status;
    private String _celsius;
    private int _options;
    private boolean _hasNickname;
    private int _alarmMax;
    private int _alarmMin;
    /**
     * Starts as NONE; only setChargingState changes it, since neither Create nor updateObject
     * reads a charging key.
     */
    private ChargingState _charging = ChargingState.NONE;
    private JSONObject _vitals;
    private String _imageid = "up_205";

    /**
     * needsMaintenance treats zero or below as due; Create and updateObject store -1 when the key
     * is absent, which therefore counts as due.
     */
    private int _nextMaintenance;

    private DeviceType _deviceType;

    private List<AlarmType> _notifications;

    private List<NotificationData> _notificationHistory = new ArrayList<>();

    private Map<String, String[]> _sizes = new LinkedHashMap<>();

    public ProductInstance(String id, String title, String barcodeDev, String bssid, String ssid, String barcode, String wifissid, String wifidata,
                           String secret, String celsius, DeviceStatus status, int options, boolean hasNickname,
                           int alarmMin, int alarmMax, DeviceType deviceType, List<AlarmType> notifications, final List<NotificationData> notificationsHistory, String imageid, int nextMaintenance)
    {
        this._id = id;
        this._bssid = bssid;
        this._ssid = ssid;
        this._barcode = barcode;
        this._barcodeDev = barcodeDev;

        this._wifissid = wifissid;
        this._wifidata = wifidata;

        this._secret = secret;
        this._title = title;
        this._status = status;
        // Numeric text is rounded to two decimals: "21.456" becomes 2145.6 after scaling,
        // Math.round gives 2146, and dividing gives 21.46. Text that Utils.isNumber rejects is
        // stored as given.
        this._celsius = Utils.isNumber(celsius) ? String.valueOf(Math.round(Double.parseDouble(celsius) * 100d) / 100d) : celsius;
        this._options = options;
        this._hasNickname = hasNickname;
        this._alarmMax = alarmMax;
        this._alarmMin = alarmMin;
        this._imageid = imageid;
        this._nextMaintenance = nextMaintenance;
        this._deviceType = deviceType;
        // Both lists are stored as passed, not copied, so later changes through the caller's
        // references show up here.
        _notifications = notifications;
        _notificationHistory = notificationsHistory;
    }

    public static ProductInstance Create(JSONObject element) throws JSONException
    {
        // Keys id, bssid, ssid, barcode, secret, online and options are read without a has()
        // check, so a missing one makes org.json throw JSONException out of Create. The (String)
        // casts also throw ClassCastException when the value is not text.
        String id = (String) element.get("id");
        String title =  element.has("nickname") ? element.getString("nickname") : "Unknown Device";
        String barcodedev =  element.has("barcodedev") ? element.getString("barcodedev") : null;
        String bssid = (String) element.get("bssid");
        String ssid = (String) element.get("ssid");
        String barcode = (String) element.get("barcode");
        String wifissid = element.has("wifissid") ? element.getString("wifissid") : "";
        String wifidata = element.has("wifidata") ? element.getString("wifidata") : "";
        String secret = (String) element.get("secret");
        // String.valueOf turns a numeric JSON value into text, which the constructor then rounds;
        // 21.456 becomes "21.456" and is stored as "21.46".
        String celsius = element.has("celsius") ? String.valueOf(element.get("celsius")) : "0.00";
        String imageid = element.has("imageid") ? (String) element.get("imageid") : "up_205";
        int maintenance = element.has("maintenance") ? element.getInt("maintenance") : -1;
        boolean online = element.getBoolean("online");
        DeviceType type = DeviceType.DEVICE;
        try
        {
            // A missing or unknown objecttype makes getString or valueOf throw; the exception is
            // printed and the type stays DEVICE.
            type = DeviceType.valueOf(element.getString("objecttype"));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // True only when the key is present, so the "Unknown Device" fallback title is never
        // reported as a nickname.
        boolean hasNickname = element.has("nickname");
        int alarmmin = element.has("alarmmin") ? element.getInt("alarmmin") : 0;
        int alarmmax = element.has("alarmmax") ? element.getInt("alarmmax") : 0;

        DeviceStatus status = online ? DeviceStatus.CONNECTED : DeviceStatus.DISCONNECTED;
        List<AlarmType> notifications = new ArrayList<>();
        if (element.has("notifications"))
        {
            // An alarm name that AlarmType does not define, or a non-text element, ends the loop.
            // Names read before it stay in the list, and parsing of the rest of the object
            // continues.
            try
            {
                JSONArray alarmsArr = element.getJSONArray("notifications");
                for (int step = 0; step < alarmsArr.length(); ++ step)
                {
                    notifications.add(AlarmType.valueOf((String) alarmsArr.get(step)));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        List<NotificationData> notificationsHistory = new ArrayList<>();
        if (element.has("notificationhistory"))
        {
            try
            {
                JSONArray notificationArr = element.getJSONArray("notificationhistory");

                // Reading starts at index 1, so element 0 of the array is never passed to
                // NotificationData.Create. A failing entry stops the loop and keeps the entries
                // added before it.
                for (int step = 1; step < notificationArr.length(); ++ step)
                {
                    notificationsHistory.add(NotificationData.Create((JSONObject) notificationArr.get(step)));
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        int options = element.getInt("options");

        return new ProductInstance(id, title, barcodedev, bssid, ssid, barcode, wifissid, wifidata, secret, celsius, status, options, hasNickname,
                alarmmin, alarmmax, type, notifications, notificationsHistory, imageid, maintenance);
    }

    /**
     * This overload takes the Wi-Fi values before barcode, unlike the constructor, and reorders
     * them when forwarding; callers must follow this overload's parameter order.
     */
    public static ProductInstance Create(String id, String title, String barcodeDev, String bssid, String ssid, String wifiSSID, String wifiData,
                                         String barcode, String secret, String celsius, DeviceStatus status, int options, boolean hasNickname,
                                         int alarmMin, int alarmMax, DeviceType deviceType, List<AlarmType> notifications, List<NotificationData> notificationHistory
                                         , String imageid, int nextMaintenance)
    {
        return new ProductInstance(id, title, barcodeDev, bssid, ssid, barcode, wifiSSID, wifiData, secret, celsius, status, options, hasNickname,
                alarmMin, alarmMax, deviceType, notifications, notificationHistory, imageid, nextMaintenance);
    }

    public String getId()
    {
        return _id;
    }

    public String getTitle()
    {
        return _title;
    }

    public DeviceStatus getStatus()
    {
        return _status;
    }

    public String getImageId()
    {
        return _imageid;
    }

    public void setImageId(String imageid)
    {
        _imageid = imageid;
    }

    public int getOptions()
    {
        return _options;
    }

    public void removeOptions(int options)
    {
        // Clears only the given bits: with options 0b0110 and argument 0b0010 the result is
        // 0b0100. addOptions sets bits with OR in the same way.
        _options = _options & ~options;
    }

    public void addOptions(int options)
    {
        _options = _options | options;
    }

    public boolean hasOption(int options)
    {
        System.out.println("options: " + _options);
        // True when any of the given bits is set, not all of them: with options 0b0100, an
        // argument of 0b0110 returns true.
        return (options & _options) != 0;
    }

    public String getBssid()
    {
        return _bssid;
    }

    public void setBssid(String bssid)
    {
        this._bssid = bssid;
    }

    public String getSsid()
    {
        return _ssid;
    }

    public void setSsid(String ssid)
    {
        this._ssid = ssid;
    }

    public String getBarcode()
    {
        return _barcode;
    }

    public String getSecret()
    {
        return _secret;
    }

    public String getCelsius()
    {
        return _celsius;
    }

    public void setCelsius(String celsius)
    {
        // Uses the same two-decimal rounding as the constructor, so values set later match those
        // set on creation.
        _celsius = Utils.isNumber(celsius) ? String.valueOf(Math.round(Double.parseDouble(celsius) * 100d) / 100d) : celsius;
    }

    public ChargingState getChargingState()
    {
        return _charging;
    }

    public void setChargingState(ChargingState state)
    {
        _charging = state;
    }

    public JSONObject getVitals()
    {
        return _vitals;
    }

    public void setBarcode(String barcode)
    {
        this._barcode = barcode;
    }

    public boolean hasNickname()
    {
        return _hasNickname;
    }

    public int getAlarmMin()
    {
        return _alarmMin;
    }

    public void setAlarmMin(int alarmmin)
    {
        _alarmMin = alarmmin;
    }

    public int getAlarmMax()
    {
        return _alarmMax;
    }

    public void setAlarmMax(int alarmmax)
    {
        _alarmMax = alarmmax;
    }

    public String getWifiSSID()
    {
        return _wifissid;
    }

    public String getWifiData()
    {
        return _wifidata;
    }

    public void setWiFiSSID(String ssid)
    {
        _wifissid = ssid;
    }

    public void setWiFiData(String data)
    {
        _wifidata = data;
    }

    public List<AlarmType> getNotifications()
    {
        return _notifications;
    }

    public List<NotificationData> getNotificationsHistory()
    {
        return _notificationHistory;
    }

    public void setNotificationsHistory(List<NotificationData> notificationHistory)
    {
        _notificationHistory = notificationHistory;
    }

    public boolean needsMaintenance()
    {
        // Zero or below counts as due, including the -1 stored when no maintenance key was sent.
        return _nextMaintenance <= 0;
    }

    public int getNextMaintenance()
    {
        // Integer division by 60, 60 and 24 (86400 in all): 172800 gives 2, 100000 gives 1, and -1
        // gives 0 because Java truncates toward zero. get_nextMaintenance returns the undivided
        // value.
        return _nextMaintenance / 60 / 60 / 24;
    }

    public int get_nextMaintenance()
    {
        return _nextMaintenance;
    }

    public void set_nextMaintenance(int maintenance)
    {
        _nextMaintenance = maintenance;
    }

    public boolean hasBarcodeDev()
    {
        // Null when the server object had no barcodedev key, in both Create and updateObject.
        return _barcodeDev != null;
    }

    public String getBarcodeDev()
    {
        return _barcodeDev;
    }

    public DeviceType getDeviceType()
    {
        return _deviceType;
    }

    public boolean hasNotifications()
    {
        // Reflects the latest alarm list; updateObject replaces it with an empty list when its bit
        // is set and the key is absent.
        return !_notifications.isEmpty();
    }

    public void updateObject(JSONObject element, final int mask) throws JSONException
    {
        // Each field is rewritten only when its DataMapDevice bit is in mask. Blocks run in this
        // order, so an exception from a later block, such as a missing required key, leaves
        // earlier fields already changed. Absent optional keys reset fields to the same defaults
        // Create uses.
        if ((DataMapDevice.BARCODEDEV.getId() & mask) != 0)
        {
            _barcodeDev = element.has("barcodedev") ? element.getString("barcodedev") : null;
        }
        if ((DataMapDevice.BSSID.getId() & mask) != 0)
        {
            _bssid = (String) element.get("bssid");
        }
        if ((DataMapDevice.SSID.getId() & mask) != 0)
        {
            _ssid = (String) element.get("ssid");
        }
        if ((DataMapDevice.BARCODE.getId() & mask) != 0)
        {
            _barcode = (String) element.get("barcode");
        }
        if ((DataMapDevice.WIFISSID.getId() & mask) != 0)
        {
            _wifissid = element.has("wifissid") ? element.getString("wifissid") : "";
        }
        if ((DataMapDevice.WIFIDATA.getId() & mask) != 0)
        {
            _wifidata = element.has("wifidata") ? element.getString("wifidata") : "";
        }
        if ((DataMapDevice.SECRET.getId() & mask) != 0)
        {
            _secret = (String) element.get("secret");
        }
        if ((DataMapDevice.CELSIUS.getId() & mask) != 0)
        {
            // Stored as read; unlike setCelsius, this path does not round the value.
            _celsius = element.has("celsius") ? String.valueOf(element.get("celsius")) : "0.00";
        }
        if ((DataMapDevice.IMAGEID.getId() & mask) != 0)
        {
            _imageid = element.has("imageid") ? (String) element.get("imageid") : "up_205";
        }
        if ((DataMapDevice.MAINTENANCE.getId() & mask) != 0)
        {
            _nextMaintenance = element.has("maintenance") ? element.getInt("maintenance") : -1;
        }
        if ((DataMapDevice.OBJECTTYPE.getId() & mask) != 0)
        {
            // Unlike Create, an unknown or missing objecttype is not caught here, so the exception
            // leaves updateObject and skips every block after it.
            _deviceType = DeviceType.valueOf(element.getString("objecttype"));
        }
        if ((DataMapDevice.NICKNAME.getId() & mask) != 0)
        {
            _hasNickname = element.has("nickname");
            // Both fields come from the same key, so title and hasNickname stay consistent with
            // each other.
            _title =  element.has("nickname") ? element.getString("nickname") : "Unknown Device";
        }
        if ((DataMapDevice.ALARMMIN.getId() & mask) != 0)
        {
            _alarmMin = element.has("alarmmin") ? element.getInt("alarmmin") : 0;
        }
        if ((DataMapDevice.ALARMMAX.getId() & mask) != 0)
        {
            _alarmMax = element.has("alarmmax") ? element.getInt("alarmmax") : 0;
        }
        if ((DataMapDevice.ONLINE.getId() & mask) != 0)
        {
            _status = element.getBoolean("online") ? DeviceStatus.CONNECTED : DeviceStatus.DISCONNECTED;
        }

        if ((DataMapDevice.NOTIFICATIONS.getId() & mask) != 0)
        {
            // A new list is built and assigned even if the key is missing or parsing fails midway,
            // so the old list is always replaced when this bit is set.
            List<AlarmType> notifications = new ArrayList<>();
            if (element.has("notifications"))
            {
                try
                {
                    JSONArray alarmsArr = element.getJSONArray("notifications");

                    for (int step = 0; step < alarmsArr.length(); ++step)
                    {
                        notifications.add(AlarmType.valueOf((String) alarmsArr.get(step)));
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            _notifications = notifications;
        }

        if ((DataMapDevice.NOTIFICATIONHISTORY.getId() & mask) != 0)
        {
            List<NotificationData> datas = new ArrayList<>();
            if (element.has("notificationhistory"))
            {
                try
                {
                    JSONArray notificationArr = element.getJSONArray("notificationhistory");

                    // Starts at index 1 as in Create, so the first array element is not read.
                    for (int step = 1; step < notificationArr.length(); ++step)
                    {
                        datas.add(NotificationData.Create((JSONObject) notificationArr.get(step)));
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            _notificationHistory = datas;
        }

        if ((mask & DataMapDevice.OPTIONS.getId()) != 0)
        {
            // Overwrites all option bits at once, discarding any bits set earlier with addOptions
            // or removeOptions.
            _options = element.getInt("options");
        }
    }
}
