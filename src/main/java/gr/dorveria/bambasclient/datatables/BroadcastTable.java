/*
 * Runs an in-process event bus: broadcast calls every registered listener on the caller's thread,
 * passing either an application or a network event type. Boolean replies are ORed into a handled
 * flag, and any other replies are collected and returned. Application events that no listener
 * handled can be parked as Event objects in a synchronized set, which callers read back with
 * getAll, contains and remove. The table also keeps a main-thread Handler and, after startLooper,
 * exposes the Handler of a background looper.
 */
package gr.dorveria.bambasclient.datatables;

import android.os.Handler;
import android.os.Looper;

import com.dalderia.Threading.LPBasic;
import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;
import gr.dorveria.bambasclient.model.instance.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BroadcastTable
{
	/**
	 * Guarded by synchronizing on the list itself, and broadcast holds that lock while it calls
	 * the listeners.
	 */
	private final List<BroadcastListenerInterface> vEventListeners;
	private final Set<Event> vEventPost;

    private Handler vHandlerMain;
    private LPBasic vLooper;

	public BroadcastTable()
	{
        this.vEventListeners = new ArrayList<BroadcastListenerInterface>();
        this.vEventPost = Collections.synchronizedSet(new HashSet<Event>());
        this.vHandlerMain = new Handler(Looper.getMainLooper());
	}

	private static class SingletonHolder
    {
		protected static final BroadcastTable _instance = new BroadcastTable();
	}
	
	public static BroadcastTable getInstance()
    {
        return SingletonHolder._instance;
    }

    public void startLooper()
    {
        vLooper = new LPBasic();
        vLooper.start();
    }

    public boolean registerListener(BroadcastListenerInterface listener)
    {
        synchronized (vEventListeners)
        {
            // Duplicates are rejected so that each listener gets each event once; returns false
            // when the listener is already present.
            if (!vEventListeners.contains(listener))
            {
                vEventListeners.add(listener);
                return true;
            }
        }

        return false;
    }

    public void unregisterListener(BroadcastListenerInterface listener)
    {
        synchronized (vEventListeners)
        {
            for (Iterator<BroadcastListenerInterface> it = vEventListeners.iterator(); it.hasNext();)
            {
                BroadcastListenerInterface entry = it.next();
                if(entry.equals(listener))
                {
                    it.remove();
                }
            }
        }
    }

    public Object broadcast(Object type, Object data)
    {
        return broadcast(type, data, 1);
    }

    public Object broadcast(Object type, Object data, int retryMode)
	{
        boolean exec = false;
		Object results = null;

		synchronized (vEventListeners)
		{
			for (BroadcastListenerInterface listener : vEventListeners)
			{
				// Any type that is not a BroadcastTypeApplication is cast to BroadcastTypeNetwork,
				// so another kind of type throws ClassCastException.
				Object res = !( type instanceof BroadcastTypeApplication) ?
                        listener.onBroadcastNetwork((BroadcastTypeNetwork) type, data) :
                        listener.onBroadcastApplication((BroadcastTypeApplication) type, data);

				// Example: replies of true, false and "x" give exec true and a results list ["x"],
				// and that list is returned instead of exec. A null reply is not a Boolean, so it
				// is collected too.
				exec |= (res instanceof Boolean) ? (Boolean) res : false;

				// Non-boolean results are collected and returned to the caller
				if (!(res instanceof Boolean))
				{
					if (results == null)
					{
						results = new ArrayList<Object>();
					}

					((List<Object>) results).add(res);
				}
			}
		}

		// If exec == false, this means no one catches it!
        // 1 : Try later
        // 0 : Discard
        boolean retry = !exec && (type instanceof BroadcastTypeApplication) && (((BroadcastTypeApplication)type).onExecFailRetry() & retryMode == 1);
        // An event is parked only when no listener returned true, the type is an application event
        // whose onExecFailRetry is true, and retryMode is 1, which the two-argument broadcast
        // passes.
        if (retry)
        {
            schedule(new Event((BroadcastTypeApplication)type, data));
        }

        return (results == null) ? exec : results;
	}

	public void schedule(Event event)
    {
		synchronized (vEventPost)
        {
			vEventPost.add(event);
		}
	}
	
	public boolean contains(Event event)
	{
		synchronized (vEventPost)
		{
			return vEventPost.contains(event);
		}
	}

	public void remove(Event event)
	{
		synchronized (vEventPost)
		{
		  	vEventPost.remove(event);
		}
	}

	/**
	 * Runs the runnable inline when the UI thread is not required or the caller is already on the
	 * main looper, and otherwise posts it to the main thread.
	 */
	private void post(Runnable runnable, boolean onUIThread)
    {
		// if onUI thread, but also we are not on UIThread
		if (!onUIThread || Looper.myLooper() == Looper.getMainLooper())
		{
			runnable.run();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	public Set<Event> getAll()
    {
		synchronized (vEventPost)
		{
			// Returns a copy so callers can iterate over it without holding the lock.
			return new HashSet<Event>(vEventPost);
		}
	}

	public void clear()
	{
		synchronized (vEventPost)
        {
            // Each parked event is deleted before the set is emptied, and listeners are dropped as
            // well, so every listener must register again afterwards.
            for(Event event : vEventPost)
            {
                if (event != null)
                {
                    event.delete();
                }
            }

            vEventPost.clear();
		}

        synchronized (vEventListeners)
        {
            vEventListeners.clear();
        }
	}

    public Handler getHandlerMain()
    {
        return vHandlerMain;
    }

    public Handler getHandlerLooper()
    {
        // startLooper must have run first, because vLooper is only assigned there.
        return vLooper.getHandler();
    }
}
