/*
 * Turns chart x-axis values into day/month labels by using each value as an index into the device
 * readings the formatter was built with, so chart entry i is labelled with the date of reading i.
 */
package gr.dorveria.Renderers;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import gr.dorveria.bambasclient.model.instance.DeviceData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChartXAxisDate extends ValueFormatter {
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.US);
    private final List<DeviceData> temperatures;
    public ChartXAxisDate(List<DeviceData> temperatures) {
        this.temperatures = temperatures;
    }
    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // Rounding maps a fractional axis position such as 2.6 to reading 3, and any position
        // outside the list gets an empty label.
        Integer pos = Math.round(value);

        if(pos>=0&&pos<temperatures.size()){
            DeviceData deviceData = temperatures.get(pos);
            // Date takes milliseconds, so multiplying by 1000 treats getTime() as seconds.
            Date date = new Date(deviceData.getTime()*1000L);
            return sdf.format(date);
        }
        return "";
    }
}
