/*
 * Holds app-wide constants and host lookups, and acts as a broadcast listener that updates the
 * chart offset when configuration data arrives. getInstance creates the instance lazily on first
 * call, and its constructor registers it with BroadcastTable. So a CONFIG_DATA broadcast only
 * reaches this class after getInstance has been called at least once. The host getters read system
 * properties on every call, so a changed property applies to the next caller.
 */
package com.dalderia;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;

import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public final class Config implements BroadcastListenerInterface
{
	public static final String _packageName	                = "com.dalderia.dorveria";
	public static final String HOST				            = "https://server.example/dorveria";
	public static final String HOST_PERI		            = "https://server.example/userinfo";
	public static final String HOST_AUTH		            = "https://server.example/auth";
	public static final int PORT 				            = 11008;
	public static final String AUTH_APIKEY		            = "AUTH_API_KEY_PLACEHOLDER";
	public static final String AUTH_APIID 		            = "AUTH_API_ID_PLACEHOLDER";
	public static final String GEO_APIKEY		            = "GEO_API_KEY_PLACEHOLDER";
	public static final String GEO_APIID 		            = "GEO_API_ID_PLACEHOLDER";
	public static final String PERI_APIKEY		            = "PERI_API_KEY_PLACEHOLDER";
	public static final String PERI_APIID 		            = "PERI_API_ID_PLACEHOLDER";	
	private static final byte PROTOCOL_ID			        = 2;
	public static final boolean IS_PTS 		                = false;
	public static final boolean DEBUG		                = true;
    // Mutable, default 2. onConfigData overwrites it from element 1 of each CONFIG_DATA list.
    public static float CHARTOFFSET                         = 2F;
    public static int WARNING_SIGNAL_PERCENT                = 25;

	public static final String WEB_HOST                     = "http://192.168.4.1";

    // The hosts the packets talk to. Each is read from a system property when a packet builds its
    // URL, so a run can point the app at a stand-in; the defaults are the real hosts.
    public static String getAppHost()       { return System.getProperty("dorveria.host.app", "https://server.example/app"); }
    public static String getAuthHost()      { return System.getProperty("dorveria.host.auth", "https://api.example/auth"); }
    public static String getUserinfoHost()  { return System.getProperty("dorveria.host.userinfo", "https://api.example/userinfo"); }
    public static String getGeoHost()       { return System.getProperty("dorveria.host.geo", "https://api.example/geo"); }
    public static String getBoardHost()     { return System.getProperty("dorveria.board.host", "192.168.4.1"); }
    // Integer.getInteger falls back to 80 when the property is absent or not a valid integer.
    public static int getBoardPort()        { return Integer.getInteger("dorveria.board.port", 80); }

    public static final int RECONNECT_INTERVAL              = 5000;
    public static final int RECONNECT_MAX_RETRIES           = 48;

	// The holder class is initialised only on the first getInstance call, and JVM
	// class-initialisation rules make that creation happen once.
	private static class SingletonHolder
	{
		protected static final Config _instance = new Config();
	}

    // Each construction registers one more listener. Because the constructor is public, every
    // extra new Config() also receives broadcasts.
    public Config(){
        // Listen for broadcasts
        BroadcastTable.getInstance().registerListener(this);
    }

	public static Config getInstance()
	{
		return SingletonHolder._instance;
	}

    // Returns true only for NONE and false for every other application tag.
    @Override
    public Object onBroadcastApplication(BroadcastTypeApplication tag, Object arg1){
        switch (tag) {
            case NONE:                      return true;
            default:                        return false;
        }
    }

    @Override
    public Object onBroadcastNetwork(BroadcastTypeNetwork tag, Object arg1){
        switch (tag) {
            case NONE:                      return true;
            // The unchecked cast requires arg1 to be a List whose element 1 is a String. Otherwise
            // a ClassCastException or IndexOutOfBoundsException leaves the callback. After the
            // call, the break leads to return true.
            case CONFIG_DATA:               onConfigData((List<Object>)arg1);                   break;
            default:                        return false;
        }
        return true;
    }



    private void onConfigData(List<Object> result){
        // Element 0 is ignored. For example, ["x","3.5"] sets CHARTOFFSET to 3.5f, while a
        // non-numeric string throws NumberFormatException out of the broadcast callback.
        CHARTOFFSET = Float.parseFloat((String)result.get(1));
    }
}
