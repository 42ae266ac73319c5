/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: the data
 * sets a line chart shows.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;
    private boolean drawValues = true;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets.clone());
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }
}
