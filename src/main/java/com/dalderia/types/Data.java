/*
 * Keys that name stored or passed application values, each mapped to a fixed string by getValue.
 * The string is the key, not the constant name, and the two differ in casing for many entries. For
 * example, LOGIN_TOKEN gives "login_token" while IMEI gives "IMEI".
 */
package com.dalderia.types;

public enum Data {
    CATEGORIES("data_categories"),
    ERRORS_STACK("data_errors_stack"),
    CONTEXT("data_context"),
    ACMAIN("acmain"),
    DIALOGMSG("dialogMessage"),
    DIALOGMSGSTR("dialogMessageString"),
    LOGIN_TOKEN("login_token"),
    TYPEFACE_COMFORTAA("data_typeface_comfortaa"),
    TYPEFACE_SEGOEUI("data_typeface_segoeui"),
    ACTIVITY_PREVIOUS("data_activity_previous"),
    IMEI("IMEI"),
    VERSIONCODE("versionCode"),
    VERSIONNAME("versionName"),
    ISVISIBLE("isVisible"),
    GPSSTATE("gpsState"),
    GPSSERVICE("gpsService"),
    ISGPSENABLED("isGpsEnabled"),
    SELECTED_ORDER("selectedOrder"),
    SELECTED_FOOD("selectedFood"),
    SELECTED_SHOP("selectedShop"),
    SELECTED_ACTIVE_ORDER("selectedActiveOrder"),
    SELECTED_DEVICE_ID("SELECTED_DEVICE_ID"),
    SELECTED_DEVICE_NAME("SELECTED_DEVICE_NAME"),
    SELECTED_DEVICEID_FOR_REMOVAL("SELECTED_DEVICEID_FOR_REMOVAL"),
    INCOMINGROUTE("incomingRoute"),
    INTRO_VIEWED("introviewed"),
    PAIRING_TUTORIAL_VIEWED("PAIRING_TUTORIAL_VIEWED"),
    SELECTED_BARCODE("selectedBarcode"),
    SELECTED_IMAGE("selectedImage"),
    IS_USING_CAMERA("isusingcamera"),
    CAMERA_FACING("camerafacing"),
    DRAWER_OPENED("DRAWER_OPENED");


    /**
     * Changing one of these strings changes the key wherever getValue is used. Renaming the
     * constant leaves the key as it is.
     */
    private String vValue;

    Data(String value) {
        vValue = value;
    }

    public String getValue() {
        return vValue;
    }
}
