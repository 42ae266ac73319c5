/*
 * Binds each TransitionData to a row of three texts. The sensor id and the transition count go
 * into string resources, and the epoch-second time is formatted as a date and time. The list is
 * held by reference and has no add or clear methods here, so a caller that changes it must notify
 * the adapter itself.
 */
package gr.dorveria.bambasclient.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.TransitionData;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists transition records: the sensor id, the time (dd/MM/yyyy HH:mm, from epoch seconds) and
 * the number of transitions.
 */
public class AdapterTransitionList extends RecyclerView.Adapter<AdapterTransitionList.ViewHolder>
{
    /**
     * The caller's list, not a copy. Its size is the row count.
     */
    private List<TransitionData> listdata;
    /**
     * One formatter serves every row. It uses the device's default time zone and locale.
     */
    private final SimpleDateFormat formatTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public AdapterTransitionList(List<TransitionData> listdata)
    {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_transition, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final TransitionData item = listdata.get(position);

        // The id is passed to the dev_row_sensor format as it is. The resource's placeholder
        // decides how it prints.
        holder.sensorId.setText(holder.itemView.getContext().getString(R.string.dev_row_sensor, item.getId()));
        // Multiplying by a long literal keeps the product a long, so 1600000000 seconds becomes
        // 1600000000000 ms without overflow. DateFormat.format reads a Number as milliseconds.
        holder.time.setText(formatTime.format(item.getTime() * 1000L));
        // The count fills the placeholder of the dev_row_transitions string resource.
        holder.transitions.setText(holder.itemView.getContext().getString(R.string.dev_row_transitions, item.getTransitions()));
    }

    @Override
    public int getItemCount()
    {
        return listdata.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView sensorId;
        public TextView time;
        public TextView transitions;

        public ViewHolder(View itemView)
        {
            super(itemView);

            sensorId = (TextView) itemView.findViewById(R.id.tvSensorId);
            time = (TextView) itemView.findViewById(R.id.tvTime);
            transitions = (TextView) itemView.findViewById(R.id.tvTransitions);
        }
    }
}
