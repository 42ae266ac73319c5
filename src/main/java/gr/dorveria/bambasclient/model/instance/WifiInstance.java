/*
 * Read-only description of one Wi-Fi network: SSID, MAC, signal strength in dBm and channel. It is
 * built from a JSONObject or from plain values. The fields are protected final, so subclasses can
 * read them but nothing can change them after construction.
 */
package gr.dorveria.bambasclient.model.instance;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiInstance {

    protected final String _ssid;
    protected final String _mac;
    protected final int    _dbm;
    protected final int    _channel;

    public static WifiInstance Create(JSONObject json) throws JSONException {

        // get does no conversion, unlike getString or getInt, so ssid and mac must already be
        // Strings and dbm and channel must be Integers; a missing key throws JSONException.
        String ssid = (String) json.get("ssid");
        String mac = (String) json.get("mac");
        Integer dbm = (Integer) json.get("dbm");
        Integer channel = (Integer) json.get("channel");

        return new WifiInstance(ssid, mac, dbm, channel);

    }

    public WifiInstance(String ssid, String mac, int dbm, int channel) {
        this._ssid = ssid;
        this._mac = mac;
        this._dbm = dbm;
        this._channel = channel;
    }

    public String getSSID() {
        return _ssid;
    }

    public String getMac() { return _mac; }

    public int getDbm() {
        return _dbm;
    }

    public int getChannel() {
        return _channel;
    }

}
