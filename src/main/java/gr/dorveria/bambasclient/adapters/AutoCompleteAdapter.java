package gr.dorveria.bambasclient.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;

/**
 * Suggestion list for an AutoCompleteTextView. Items stay in the order they were added, and the
 * filter neither drops nor reorders them, so a clicked position is also the index of the item
 * that was added at that place.
 */
public class AutoCompleteAdapter extends ArrayAdapter<String>
{
    /**
     * This is the caller's list, kept by reference, and the same list ArrayAdapter shows.
     */
    private final ArrayList<String> listdata;

    private final Filter _filter = new Filter()
    {
        /**
         * Whatever was typed, every item is a match: the items are the server's answer for the
         * text, not a list to narrow down.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();
            results.values = listdata;
            results.count = listdata.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            notifyDataSetChanged();
        }
    };

    public AutoCompleteAdapter(Context context, int resource, ArrayList<String> listdata)
    {
        super(context, resource, listdata);
        this.listdata = listdata;
    }

    /**
     * Empties the list and refreshes the dropdown. Call it on the UI thread.
     */
    public void clearItems()
    {
        clear();
    }

    /**
     * Appends one item at the end and refreshes the dropdown. Call it on the UI thread.
     */
    public void addItem(String item)
    {
        add(item);
    }

    @Override
    public Filter getFilter()
    {
        return _filter;
    }
}
