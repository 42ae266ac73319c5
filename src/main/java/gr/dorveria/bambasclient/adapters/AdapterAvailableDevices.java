/*
 * An adapter that lists scanned networks as rows, each with its SSID, its signal in dBm, and a
 * hidden panel holding a password field and a connect button. Tapping a row reveals its panel and
 * broadcasts CLOSE_OTHERS with the row's ssid. Every registered holder whose ssid differs then
 * hides its panel, so that normally one panel stays open. Connect broadcasts ON_DEVICE_WIFI_SELECT
 * with the WifiInstance and the typed password. The list is changed through addItem, removeItem,
 * addItems and clear, each of which calls the matching notify method, and the SSID serves as a
 * row's identity.
 */
package gr.dorveria.bambasclient.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public class AdapterAvailableDevices extends RecyclerView.Adapter<AdapterAvailableDevices.ViewHolder>
{
    /**
     * Held by reference. addItem, removeItem and clear change this same list object, so a list
     * passed in from outside changes too.
     */
    private List<WifiInstance> listdata;
    private ViewHolder _viewHolder;

    public AdapterAvailableDevices(List<WifiInstance> listdata)
    {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_arduino_wifi, parent, false);
        _viewHolder = new ViewHolder(v);

        return _viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final WifiInstance wifi = listdata.get(position);
        holder.name = wifi.getSSID();
        holder.ssid = wifi.getSSID();
        holder.tvSSID.setText(wifi.getSSID());

        // getDbm is shown with a "dbm" suffix, so -67 becomes "-67dbm".
        holder.signal.setText(String.valueOf(wifi.getDbm()) + "dbm");

        holder.bConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The payload is a two-element Object[]: index 0 is the WifiInstance, and index 1
                // is the password text as typed at click time, which may be empty.
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ON_DEVICE_WIFI_SELECT, new Object[] {wifi, holder.wifiPassword.getText().toString()});
            }
        });


        holder.layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This only ever reveals the panel; tapping an open row leaves it open.
                if(holder.layout2.getVisibility() == View.GONE)
                {
                    holder.layout2.setVisibility(View.VISIBLE);
                }

                // The tapped holder is registered too and gets this broadcast, but its own ssid
                // matches, so it keeps its panel open.
                BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.CLOSE_OTHERS, holder.ssid);
            }
        });


    }

    @Override
    public int getItemCount()
    {
        return listdata.size();
    }

    public WifiInstance getItemByPosition(int position)
    {
        return listdata.get(position);
    }

    /**
     * Replaces the whole list with the given one rather than appending, and redraws every row.
     */
    public void addItems(List<WifiInstance> list)
    {
        this.listdata = list;
        notifyDataSetChanged();
    }

    public void addItem(WifiInstance object)
    {
        listdata.add(object);
        // The new item is last, so its index is size-1; with 3 items after the add, index 2 is
        // notified.
        notifyItemInserted(listdata.size() - 1);
    }

    /**
     * Rows are matched by SSID: the list holds WifiInstance objects, and each scan makes new ones.
     */
    public void removeItem(String object)
    {
        // Removes only the first row whose SSID equals the argument exactly, case included. For
        // the list [A, B, B], "B" removes index 1 and the second B stays. If nothing matches,
        // nothing changes.
        for (int i = 0; i < listdata.size(); i++)
        {
            if (listdata.get(i).getSSID().equals(object))
            {
                listdata.remove(i);
                // Notified after the removal, with the removed index, so RecyclerView shifts the
                // later rows up.
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Matches by exact SSID equality, unlike CLOSE_OTHERS, which ignores case.
     */
    public boolean hasItem(WifiInstance object)
    {
        for (WifiInstance item : listdata)
        {
            if (item.getSSID().equals(object.getSSID()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so changes to it bypass the notify calls.
     */
    public List<WifiInstance > getItems()
    {
        return listdata;
    }


    public void clear()
    {
        // The size is taken before clear(), because the range notification needs the old count. An
        // empty list sends no notification.
        int size = this.listdata.size();
        if (size > 0) {
            this.listdata.clear();

            notifyItemRangeRemoved(0, size);
            notifyDataSetChanged();
        }
    }




    public static class ViewHolder extends RecyclerView.ViewHolder implements BroadcastListenerInterface
    {
        public RelativeLayout layout;
        public RelativeLayout layout2;
        public TextView tvSSID;

        public EditText wifiPassword;
        public TextView signal;

        public Button bConnect;

        public String name;
        public String ssid;

        @Override
        public Object onBroadcastApplication(BroadcastTypeApplication type, Object object)
        {

            switch (type)
            {
                case CLOSE_OTHERS:
                {
                    // Compared ignoring case, so two rows whose SSIDs differ only in case both
                    // keep their panels open.
                    if(!ssid.equalsIgnoreCase((String)object))
                    {
                        layout2.setVisibility(View.GONE);
                    }

                    break;
                }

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



        /**
         * Looks up every row view once, then registers the holder so that it gets CLOSE_OTHERS
         * broadcasts.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.rlMain);
            layout2 = (RelativeLayout) itemView.findViewById(R.id.rl2);
            tvSSID = (TextView) itemView.findViewById(R.id.tvSSID);
            signal = (TextView) itemView.findViewById(R.id.tvSignal);
            wifiPassword = (EditText) itemView.findViewById(R.id.edWifiPassword);

            bConnect = (Button) itemView.findViewById(R.id.bConnect);
            BroadcastTable.getInstance().registerListener(this);
        }
    }
}
