package gr.dorveria.bambasclient.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorveria.R;
import gr.dorveria.bambasclient.model.instance.products.ProductInstance;

import java.util.List;

/**
 * Each row shows a device's image, name, temperature and a green (connected) or red mark. The row's
 * rlMain lies over rowBG, which RecyclerTouchListener uncovers on a swipe.
 */
public class AdapterDeviceList extends RecyclerView.Adapter<AdapterDeviceList.ViewHolder>
{
    private List<ProductInstance> listdata;

    public AdapterDeviceList(List<ProductInstance> listdata)
    {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_device, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final ProductInstance device = listdata.get(position);

        // A recycled row may still be swiped open.
        holder.layout.setTranslationX(0);

        holder.title.setText(device.getTitle());
        holder.temperature.setText(holder.itemView.getContext().getString(R.string.pairing_device_celsius, device.getCelsius()));
        holder.status.setBackgroundResource(device.getStatus().isConnected() ? R.drawable.shape_round_green : R.drawable.shape_round_red);

        // The image id is the name of a raw resource, as ACDevice shows it.
        holder.image.setImageURI(Uri.parse("android.resource://" + holder.itemView.getContext().getPackageName() + "/raw/" + device.getImageId()));
    }

    @Override
    public int getItemCount()
    {
        return listdata.size();
    }

    public ProductInstance getItemByPosition(int position)
    {
        return listdata.get(position);
    }

    /**
     * Empties the list in place, which is also the list that was passed in. It does nothing when
     * the list is already empty.
     */
    public void clear()
    {
        int size = listdata.size();

        if (size > 0)
        {
            listdata.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout layout;
        public TextView title;
        public TextView temperature;
        public View status;
        public ImageView image;

        public ViewHolder(View itemView)
        {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.rlMain);
            title = (TextView) itemView.findViewById(R.id.tvDeviceTitle);
            temperature = (TextView) itemView.findViewById(R.id.tvDeviceTemperature);
            status = itemView.findViewById(R.id.vDeviceStatus);
            image = (ImageView) itemView.findViewById(R.id.ivDeviceImage);
        }
    }
}
