/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: a point
 * with float coordinates.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
