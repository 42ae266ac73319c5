package gr.dorveria.bambasclient.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gr.dorveria.R;

import java.util.List;

/**
 * Shows each string of the list as one row. Rows are display only: no code receives a selection.
 */
public class AdapterProductTempratures extends RecyclerView.Adapter<AdapterProductTempratures.ViewHolder>
{
    private List<String> listdata;

    public AdapterProductTempratures(List<String> listdata)
    {
        this.listdata = listdata;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.list_item_product_temprature, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        holder.temprature.setText(listdata.get(position));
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
            listdata.clear();
            notifyItemRangeRemoved(0, size);
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView temprature;

        public ViewHolder(View itemView)
        {
            super(itemView);

            temprature = (TextView) itemView.findViewById(R.id.tvTemprature);
        }
    }
}
