/*
 * A RecyclerView adapter that shows one row per WifiInstance, labelled with its SSID. Tapping a
 * row broadcasts ON_ARDUINO_WIFI_SELECT through BroadcastTable, carrying that row's WifiInstance.
 * Every ViewHolder registers itself as a BroadcastTable listener in its constructor, but it acts
 * on no broadcast type, returning true only for NONE.
 */
package gr.dorveria.bambasclient.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.R;
import gr.dorveria.bambasclient.datatables.BroadcastTable;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;
import gr.dorveria.bambasclient.model.instance.WifiInstance;

import java.util.List;

public class AdapterArduinoWifiList extends RecyclerView.Adapter<AdapterArduinoWifiList.ViewHolder>
{
    /**
     * Held by reference as given. getItemCount and onBindViewHolder read it directly, and nothing
     * here calls a notify method when it changes.
     */
    private List<WifiInstance> listdata;
    /**
     * Only the most recently created holder, replaced on each onCreateViewHolder call.
     */
    private ViewHolder _viewHolder;

    public AdapterArduinoWifiList(List<WifiInstance> listdata)
    {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_arduino_wifi, parent, false);
        // Building the holder registers it with BroadcastTable, so each holder RecyclerView
        // creates becomes a listener.
        _viewHolder = new ViewHolder(v);

        return _viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final WifiInstance wifi = listdata.get(position);
        // Both name and ssid are set to the SSID. Neither one is a separate identifier.
        holder.name = wifi.getSSID();
        holder.ssid = wifi.getSSID();
        holder.tvSSID.setText(wifi.getSSID());


        // The listener is set again on every bind, so a recycled row sends the WifiInstance it
        // currently shows, captured as the final wifi.
        holder.layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_ARDUINO_WIFI_SELECT, wifi);
            }
        });


    }

    @Override
    public int getItemCount()
    {
        return listdata.size();
    }

    /**
     * Position must be within 0..getItemCount()-1; List.get throws IndexOutOfBoundsException
     * otherwise.
     */
    public WifiInstance getItemByPosition(int position)
    {
        return listdata.get(position);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements BroadcastListenerInterface
    {
        public RelativeLayout layout;
        public TextView tvSSID;

        public String name;
        public String ssid;

        @Override
        public Object onBroadcastApplication(BroadcastTypeApplication type, Object object)
        {
            // Returns true for NONE and false for every other type.
            switch (type)
            {
                case NONE:
                {


                    break;
                }

                default:
                {
                    return false;
                }
            }

            return true;
        }

        @Override
        public Object onBroadcastNetwork(BroadcastTypeNetwork type, Object object)
        {
            switch (type)
            {
                case NONE:
                {


                    break;
                }

                default:
                {
                    return false;
                }
            }

            return true;
        }



        public ViewHolder(View itemView)
        {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.rlMain);

            tvSSID = (TextView) itemView.findViewById(R.id.tvSSID);
            BroadcastTable.getInstance().registerListener(this);
        }
    }
}
