/*
 * Chart marker that shows a highlighted point's temperature and x value above it. The chart calls
 * refreshContent to fill both text views, then getOffset to position the marker, and the offset is
 * cached after the first call.
 */
package gr.dorveria.charData;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import gr.dorveria.R;

public class TemperatureMarkerView  extends MarkerView {
    /**
     * Field initializers run after the MarkerView constructor has inflated layoutResource, so that
     * layout must contain tvTemp and tvTime.
     */
    private TextView _temp = (TextView)findViewById(R.id.tvTemp);
    private TextView _time = (TextView)findViewById(R.id.tvTime);
    private MPPointF mOffset;

    public TemperatureMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // For example, y = 21.5 shows "21.5°C", and x = 3 shows "3.0".
        _temp.setText(e.getY() + "°C");
        _time.setText( e.getX()+ "");
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Computed once, from the size the view has on first use.
        if (mOffset == null) {
            // Center the marker horizontally and place it above the point
            mOffset = new MPPointF(-(getWidth() / 2), -getHeight());

        }
        return mOffset;
    }
}
