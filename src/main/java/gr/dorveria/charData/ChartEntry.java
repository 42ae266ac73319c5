/*
 * Subclass of the charting library's Entry; the static Create(x, y) just calls the (x, y)
 * constructor.
 */
package gr.dorveria.charData;

import com.github.mikephil.charting.data.Entry;

public class ChartEntry extends Entry {

    public static ChartEntry Create(float xIndex, float val) {
        return new ChartEntry(xIndex, val);
    }

    public ChartEntry(float x, float y) {
        super(x, y);
    }
}
