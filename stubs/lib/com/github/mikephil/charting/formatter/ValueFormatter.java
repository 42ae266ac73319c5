/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: turns an
 * axis position into its label. Subclasses override getAxisLabel.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {

    public String getAxisLabel(float value, AxisBase axis) {
        return String.valueOf(value);
    }
}
