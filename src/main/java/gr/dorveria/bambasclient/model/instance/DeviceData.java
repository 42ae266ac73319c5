/*
 * Holds one sensor reading, made of a value rounded to two decimals, a time value and a defrost
 * flag, built from JSON or from raw values. The device ID is not read from the JSON. It stays null
 * until setDeviceId is called.
 */
package gr.dorveria.bambasclient.model.instance;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceData {
    private final float _sensorval;
    private String _deviceId;
    private final int _time;
    private final byte _defrost;

    public static DeviceData Create(JSONObject jsonObject) throws JSONException{
        // Rounds to two decimals before narrowing to float: 3.14159 becomes 314.159, rounds to
        // 314, then divides back to 3.14.
        final float sensorval = (float)( (double)Math.round(jsonObject.getDouble("sensorval") * 100d) / 100d );
        final int time = jsonObject.getInt("time");
        // isdef is cut to a byte. isDefrosting counts only the value 1 as defrosting.
        final byte defrost = (byte)jsonObject.getInt("isdef");
        return new DeviceData(sensorval,time,defrost);
    }


    public static DeviceData Create(float sensorval,int utcTime,byte defrost){
        return new DeviceData(sensorval,utcTime,defrost);
    }


    public DeviceData(float sensorval,int utcTime,byte defrost){
        _sensorval = sensorval;
        _time = utcTime;
        _defrost = defrost;
    }

    public float getTemprature(){
        return _sensorval;
    }

    public int getTime(){
        return _time;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public void setDeviceId(String deviceId){
        _deviceId = deviceId;
    }

    public boolean isDefrosting(){
        return _defrost == 1;
    }

    public byte getDefrostStatus(){
        return _defrost;
    }

    @Override
    public String toString() {
        return "Temp: "+_sensorval+" Defrost: "+_defrost+" Time: "+_time;
    }
}
