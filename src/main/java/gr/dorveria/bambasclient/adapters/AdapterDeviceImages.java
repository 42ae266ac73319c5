/*
 * An adapter that shows a grid or list of device images, each named by a string that is loaded as
 * a raw resource of this app through Glide. Each row shows the name in upper case and has an
 * update button. The button sends a BambasWebRequestDeviceUpdate with the command
 * "UP_IMAGEID_BY_ID", the image name and this adapter's device id through the
 * HTTPNetworkController singleton. The holders implement BroadcastListenerInterface, but their
 * constructor does not register them with BroadcastTable.
 */
package gr.dorveria.bambasclient.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.serverpackets.bambas.BambasWebRequestDeviceUpdate;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.R;
import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;

import java.util.List;

public class AdapterDeviceImages extends RecyclerView.Adapter<AdapterDeviceImages.ViewHolder>
{
    private List<String> listdata;
    /**
     * Fixed at construction and sent with every update request.
     */
    private final String _deviceId;
    /**
     * The most recently created holder; onBindViewHolder takes its Context from this holder rather
     * than from the one being bound.
     */
    private ViewHolder _viewHolder;


    public AdapterDeviceImages(String deviceID, List<String> listdata)
    {
        this.listdata = listdata;
        this._deviceId = deviceID;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_device_image, parent, false);
        _viewHolder = new ViewHolder(v);
        _viewHolder.setIsRecyclable(true);

        return _viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final String path = listdata.get(position);

        String imageUriLocal = "android.resource://" + _viewHolder.itemView.getContext().getApplicationContext().getPackageName() + "/raw/" + path;
        Uri imageUri = Uri.parse(imageUriLocal);

        holder.id = path;

        // A gray placeholder is shown until loading finishes; centerCrop fills the view, and the
        // cross-fade lasts 50 ms.
        Glide.with(_viewHolder.itemView.getContext())
                .load(imageUri)
                .placeholder(R.color.codeGray)
                .centerCrop()
                .transition(DrawableTransitionOptions.withCrossFade(50))
                .into(holder.image);

        // Only the label is upper-cased; id and the update request keep the original case.
        holder.imagename.setText(path.toUpperCase());

        holder.update.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // path is captured per bind, so a recycled row requests the image it currently
                // shows.
                requestUpdateImage(path);
            }
        });

    }

    private void requestUpdateImage(String imageId)
    {
        // The argument order is the command string, then the image id, then the device id.
        HTTPNetworkController.getInstance().sendPacket(BambasWebRequestDeviceUpdate.Create("UP_IMAGEID_BY_ID", imageId, _deviceId));
    }

    @Override
    public int getItemCount()
    {
        return listdata.size();
    }

    public void clear()
    {
        // The size is read before clearing, because notifyItemRangeRemoved needs the old count; an
        // empty list sends nothing.
        int size = listdata.size();

        if (size > 0)
        {
            listdata.clear();
            notifyItemRangeRemoved(0, size);
            notifyDataSetChanged();
        }


    }

    public String getItemByPosition(int position)
    {
        return listdata.get(position);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements BroadcastListenerInterface
    {
        public RelativeLayout layout;
        public TextView imagename;
        public ImageView image;
        public Button update;
        public String id;

        /**
         * Unlike the other adapters' holders, this constructor only finds views and does not
         * register the holder with BroadcastTable.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);

            layout = (RelativeLayout) itemView.findViewById(R.id.rlMain);
            imagename = (TextView) itemView.findViewById(R.id.tvImageName);
            image = (ImageView) itemView.findViewById(R.id.tvImage);
            update = (Button) itemView.findViewById(R.id.bUpdateImage);
        }


        @Override
        public Object onBroadcastApplication(BroadcastTypeApplication type, Object object)
        {
            // Returns true for NONE and false for every other type; no type changes the row.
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

    }
}
