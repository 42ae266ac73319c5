/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: the axis
 * settings the app makes, kept so they can be read back.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private float textSize = 10f;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private Float axisMinimum;
    private Float axisMaximum;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private ValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    /** The minimum set with setAxisMinimum, or null when none was set. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** The maximum set with setAxisMaximum, or null when none was set. */
    public Float getAxisMaximum() {
        return axisMaximum;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
