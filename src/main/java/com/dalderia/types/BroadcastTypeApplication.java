/*
 * Names the application-level events that can be broadcast, each paired with a string key returned
 * by getValue. The keys are not derived from the constant names: casing varies and some spellings
 * differ. For example, ONNEEDACTIVATION carries "needactivation", so code that matches on the
 * string must use getValue rather than name(). onExecFailRetry marks a small subset of these
 * events, and its callers decide what a true result leads to.
 */
package com.dalderia.types;

public enum BroadcastTypeApplication {
    NONE("none"),
    ONGENERALTHREAD("onGeneralThread"),
    ONGPSSERVICESTART("onGPSServiceStart"),
    ONGPSSERVICESTOPPED("onGPSServiceStopped"),
    ONGPSSTATUSCHANGE("onGPSStatusChange"),
    ONVISIBILITYCHANGE("onVisibilityChange"),
    ONHIDEPROGRESS("ONHIDEPROGRESS"),
    ONPROGRESSUPDATE("ONPROGRESSUPDATE"),
    ONMAPCREATED("onMapCreated"),
    ON_MARKER_CLICKED("onmarkerclicked"),
    ONLOCATIONENABLED("onLocationEnabled"),
    ONLOCATIONNEW("onLocationNew"),
    ONLOCATIONCHANGED("onLocationChanged"),
    ONNOTIFICATIONNEW("onNotificationNew"),
    ONNOTIFICATIONDELETE("onNotificationDelete"),
    ONNOTIFICATIONDELETEALL("onNotificationDeleteAll"),
    IFPROGRESSEXISTS("ifProgressExists"),
    ONPROGRESSEXISTS("onProgressExists"),
    ONPROGRESSNEWMESSAGE("onProgressNewMessage"),
    ONPROGRESSHIDE("onProgressHide"),
    ONACTIVITYCREATED("onActivityCreated"),
    ONACTIVITYSTARTED("onActivityStarted"),
    ONACTIVITYPAUSED("onActivityPaused"),
    ONACTIVITYDESTROYED("onActivityDestroyed"),
    FNLOOPERQUIT("fnLooperQuit"),
    ONLOOPERSTARTED("onLooperStarted"),
    ONLOOPERQUIT("onLooperQuit"),
    ONSOFTBACKPRESSED("onSoftBackPressed"),
    ONSHUTDOWN("onShutdown"),
    ONSYSTEMMESSAGE("onsystemmessage"),
    ONVERSIONRESULTOK("onversionresultok"),
    ONVERSIONRESULTNOTSUPPORT("onversionresultnotsupport"),
    ONVERSIONRESULTNEEDUPDATE("onversionresultneedupdate"),
    ONAUTHEDICATED("ONAUTHEDICATED"),
    ONAUTHRECEIVE("onauthreceive"),
    ONNOAUTHSTORED("onnoauthstored"),
    ONAUTHSTORED("onauthstored"),
    ONRESTORERECEIVE("onrestorereceive"),
    ONNEEDACTIVATION("needactivation"),
    ONREGISTERRECEIVE("onregisterreceive"),
    ONREGISTERTOKENRECEIVE("ONREGISTERTOKENRECEIVE"),
    ONLOGOUTRECEIVE("onlogoutreceive"),
    ONROLEINVALID("ONROLEINVALID"),
    BARCODE_DATA("BARCODE_DATA"),
    TRANSITION_DATA("TRANSITION_DATA"),
    DEVICEDATA_DATA("DEVICEDATA_DATA"),
    DEVICEDATA_DATA_HISTORY("DEVICEDATA_DATA_HISTORY"),
    DEVICE_NOT_FOUND("DEVICE_NOT_FOUND"),
    COMMAND_DATA("COMMAND_DATA"),
    DEVICEDATA_ACCESS_DENIED("DEVICEDATA_ACCESS_DENIED"),
    REQUEST_DEVICE_REMOVAL("REQUEST_DEVICE_REMOVAL"),
    FAIL_DEVICE_UPDATE("FAIL_DEVICE_UPDATE"),
    ERROR_DEVICE_UPDATE("ERROR_DEVICE_UPDATE"),
    DEVICE_UPDATED("DEVICE_UPDATED"),
    DEVICE_REMOVED("DEVICE_REMOVED"),
    ON_SYSTEM_ERROR("ON_SYSTEM_ERROR"),
    UP_DEVICE_ALARM_MAX("UP_DEVICE_ALARM_MAX"),
    UP_DEVICE_IMAGEID("UP_DEVICE_IMAGEID"),
    UP_NOTIFICATIONS("UP_NOTIFICATIONS"),
    UP_NOTIFICATIONS_TEMPERATURE("UP_NOTIFICATIONS_TEMPERATURE"),
    UP_NOTIFICATIONS_MAINTENANCE("UP_NOTIFICATIONS_MAINTENANCE"),
    UP_ALARMS_BY_ID("UP_ALARMS_BY_ID"),
    UP_TIMEACTIVATED("UP_TIMEACTIVATED"),
    DEVICE_DATA("DEVICE_DATA"),
    ON_ARDUINO_WIFI_SELECT("ON_ARDUINO_WIFI_SELECT"),
    CMD_CONNECT_TO_DEVICE("CMD_CONNECT_TO_DEVICE"),
    ON_DEVICE_WIFI_SELECT("ON_DEVICE_WIFI_SELECT"),
    CLOSE_OTHERS("CLOSE_OTHERS"),
    ON_TEMPERATURE_FILTER_SELECT("ON_TEMPERATURE_FILTER_SELECT"),
    ONCHANGEPASSWORDRECEIVE("onchangepasswordreceive"),
    LANGUAGE_SELECT("LANGUAGE_SELECT,");


    /**
     * String key given at construction and fixed for each constant.
     */
    private String _id;

    BroadcastTypeApplication(String value) {
        _id = value;
    }

    /**
     * Returns the stored key, not the enum name.
     */
    public String getValue() {
        return _id;
    }

    /**
     * Returns true only for ONPROGRESSHIDE and ONPROGRESSNEWMESSAGE. Every other constant falls to
     * the default and returns false, including the similarly named ONHIDEPROGRESS. A new constant
     * also returns false unless it is added to this list.
     */
    public boolean onExecFailRetry() {
        switch (this) {
            case ONPROGRESSHIDE:
            case ONPROGRESSNEWMESSAGE:
                return true;
            default:
                return false;
        }
    }
}
