/*
 * Holds one notification: an int time, a type string and an info string. It can be built from
 * plain values or from a JSONObject's "type", "time" and "info" keys. With org.json, a missing
 * key, or a time that can't be read as a number, makes the JSON factory throw JSONException.
 */
package gr.dorveria.bambasclient.model.instance;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationData {

    private final int    _time;
    private final String _type;
    private String _info;

    public static NotificationData Create(JSONObject json) throws JSONException {

        String type = json.getString("type");
        int time = json.getInt("time");
        String info = json.getString("info");

        return new NotificationData(time, type, info);

    }

    public static NotificationData Create(int time, String type, String info) {

        return new NotificationData(time, type, info);

    }

    public NotificationData(int time, String type, String info) {
        this._time = time;
        this._type = type;
        this._info = info;
    }

    public String getType() {
        return _type;
    }

    public int getTime() {
        return _time;
    }

    public String getInfo() {
        return _info;
    }

}
