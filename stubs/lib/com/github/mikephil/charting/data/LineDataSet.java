/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: the
 * entries of one line with its label and colours.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int[] colors = new int[0];
    private boolean drawCircles = true;

    /** Keeps a copy of the entries, so a caller refilling its list leaves this set as it was. */
    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : new ArrayList<>(entries);
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setColors(int... colors) {
        this.colors = colors.clone();
    }

    public int[] getColors() {
        return colors.clone();
    }
}
