/*
 * Stand-in for the chart renderer library (MPAndroidChart), which no registry serves: what a
 * chart needs from the marker it shows over a highlighted entry.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public interface IMarker {
    void refreshContent(Entry e, Highlight highlight);

    MPPointF getOffset();
}
