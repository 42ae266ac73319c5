/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: a plain
 * View that keeps the data, axes, description, legend, marker and no-data text it is given, so
 * the screen opens and the data can be read back. It draws nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private IMarker marker;
    private String noDataText = "";

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data. */
    public void clear() {
        data = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public IMarker getMarker() {
        return marker;
    }

    /**
     * Null clears the highlight, which needs nothing here. When an entry of the data sits at the
     * highlight's x, the marker is refreshed with it.
     */
    public void highlightValue(Highlight h) {
        if (h == null || marker == null || data == null) {
            return;
        }
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (e.getX() == h.getX()) {
                    marker.refreshContent(e, h);
                    return;
                }
            }
        }
    }

    // Touch, gestures, zoom, offsets and animation have nothing to act on here.
    public void setTouchEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void zoom(float scaleX, float scaleY, float x, float y) {
    }

    public void setExtraBottomOffset(float offset) {
    }

    public void animateY(int durationMillis) {
    }
}
