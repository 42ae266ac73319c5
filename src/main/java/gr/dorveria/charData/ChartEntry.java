package gr.dorveria.charData;

import com.github.mikephil.charting.data.Entry;

public class ChartEntry extends Entry {

    /**
     * Same as the constructor: x is the horizontal position and y is the plotted value.
     */
    public static ChartEntry Create(float xIndex, float val) {
        ChartEntry calorieExpenditureEntry = new ChartEntry(xIndex, val);
        return calorieExpenditureEntry;
    }

    public ChartEntry(float x, float y) {
        super(x, y);
    }
}
