/*
 * Binds each NotificationData in the given list to a row of three text views, turning the time
 * from epoch seconds into milliseconds before it is formatted. The list is held by reference and
 * no method here changes it, so a caller that changes it must notify the adapter itself.
 */
package gr.dorveria.bambasclient.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.NotificationData;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists a device's notification history: the type, the time (dd/MM/yyyy HH:mm, from epoch
 * seconds) and the info text of each notification.
 */
public class AdapterDeviceNotificationHistory extends RecyclerView.Adapter<AdapterDeviceNotificationHistory.ViewHolder>
{
    /**
     * The caller's list, not a copy. Its size is the row count.
     */
    private List<NotificationData> listdata;
    /**
     * One formatter serves every row. It uses the device's default time zone and locale.
     */
    private final SimpleDateFormat formatTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public AdapterDeviceNotificationHistory(List<NotificationData> listdata)
    {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_notification_history, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final NotificationData item = listdata.get(position);

        holder.type.setText(item.getType());
        // Multiplying by a long literal keeps the product a long, so 1600000000 seconds becomes
        // 1600000000000 ms without int overflow. DateFormat.format treats a Number as
        // milliseconds.
        holder.time.setText(formatTime.format(item.getTime() * 1000L));
        holder.info.setText(item.getInfo());
    }

    @Override
    public int getItemCount()
    {
        return listdata.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView type;
        public TextView time;
        public TextView info;

        public ViewHolder(View itemView)
        {
            super(itemView);

            type = (TextView) itemView.findViewById(R.id.tvType);
            time = (TextView) itemView.findViewById(R.id.tvTime);
            info = (TextView) itemView.findViewById(R.id.tvInfo);
        }
    }
}
