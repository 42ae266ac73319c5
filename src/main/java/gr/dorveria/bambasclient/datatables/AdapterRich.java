/*
 * Extends SimpleAdapter so that each row view it builds is handed to the owning AppActivity for
 * extra setup before it is shown, with the activity held only weakly.
 */
package gr.dorveria.bambasclient.datatables;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import gr.dorveria.bambasclient.model.instance.AppActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class AdapterRich extends SimpleAdapter 
{
	private WeakReference<AppActivity> _context;
	
	public AdapterRich(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
		
		// The cast requires the context to be an AppActivity; any other Context fails here with a
		// ClassCastException.
		_context = new WeakReference<AppActivity>((AppActivity)context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        AppActivity appActivity = _context.get();
        if (appActivity == null)
        {
            return null;
        }

		View v = super.getView(position, convertView, parent);
		
		appActivity.onAdapterGetView(position, v);
		
		return v;
	}
}
