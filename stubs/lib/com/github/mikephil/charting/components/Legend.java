/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: the
 * chart's legend, only whether it is shown.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
