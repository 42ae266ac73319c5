/*
 * Stand-in for the wheel picker library (com.wx.wheelview), which no registry serves: its debug
 * log helper.
 */
package com.wx.wheelview.util;

import android.util.Log;

public class WheelUtils {
    private static final String TAG = "WheelView";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
