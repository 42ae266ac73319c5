/*
 * Binds each DeviceData to a numbered row. A Calendar first rounds the reading's time down to the
 * hour, and then both formatters read it. The caller can also empty the list or append one reading
 * at a time, and each change sends the matching item notification, so RecyclerView updates only
 * the rows affected. The list is shared with the caller by reference.
 */
package gr.dorveria.bambasclient.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.DeviceData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Lists readings the way the temperature PDF prints them: the row number, the date (dd/MM/yyyy),
 * the hour of the reading (HH:00) and the temperature in °C.
 */
public class AdapterDeviceTemperatureHistory extends RecyclerView.Adapter<AdapterDeviceTemperatureHistory.ViewHolder>
{
    /**
     * The caller's list, changed in place by clear and addItem.
     */
    private List<DeviceData> listdata;
    private final SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    private final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");

    public AdapterDeviceTemperatureHistory(List<DeviceData> listdata)
    {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_temperature_history, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final DeviceData item = listdata.get(position);

        // Minutes and seconds are zeroed, as in the PDF rows, so the time shows the hour as HH:00.
        Calendar calendar = Calendar.getInstance();
        // Seconds become milliseconds here. A reading at 14:37:12 ends up at 14:00:00 of the same
        // day, in the default time zone.
        calendar.setTimeInMillis(item.getTime() * 1000L);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Row numbers start at 1, so position 0 shows 1. They follow the adapter position and
        // shift when earlier rows change.
        holder.index.setText(holder.itemView.getContext().getString(R.string.dev_row_index, position + 1));
        holder.date.setText(formatDate.format(calendar.getTime()));
        holder.time.setText(formatTime.format(calendar.getTime()));
        // String.valueOf fixes the text before formatting, so the placeholder gets, for example,
        // "21.5" and not a locale-formatted number.
        holder.temperature.setText(holder.itemView.getContext().getString(R.string.dev_row_temperature, String.valueOf(item.getTemprature())));
    }

    @Override
    public int getItemCount()
    {
        return listdata.size();
    }

    /**
     * Empties the given list in place. It does nothing when the list is already empty.
     */
    public void clear()
    {
        int size = listdata.size();

        if (size > 0)
        {
            // The list is cleared before the notification, so the item count already matches when
            // RecyclerView asks for it.
            listdata.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public void addItem(DeviceData object)
    {
        // A new item always goes last, at index size - 1. With 3 items, the new one is inserted at
        // position 3.
        listdata.add(object);
        notifyItemInserted(listdata.size() - 1);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView index;
        public TextView date;
        public TextView time;
        public TextView temperature;

        public ViewHolder(View itemView)
        {
            super(itemView);

            index = (TextView) itemView.findViewById(R.id.tvIndex);
            date = (TextView) itemView.findViewById(R.id.tvDate);
            time = (TextView) itemView.findViewById(R.id.tvTime);
            temperature = (TextView) itemView.findViewById(R.id.tvTemperature);
        }
    }
}
