/*
 * Turns a shutdown request into an ONSHUTDOWN broadcast and handles that broadcast by clearing
 * CacheTable, exiting the process only when shutdown() started it.
 */
package gr.dorveria.bambasclient.datatables;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.interfaces.BroadcastListenerInterface;
import gr.dorveria.bambasclient.interfaces.TableInterface;

public class ShutdownManager implements BroadcastListenerInterface, TableInterface {

	private boolean _isShuttingDown = false;

	private ShutdownManager() {
		// The first getInstance() both creates the manager and subscribes it to broadcasts.
		BroadcastTable.getInstance().registerListener(this);
	}

	public boolean onShutdown() {
		final CacheTable vCacheTable = CacheTable.getInstance();

		vCacheTable.clear();

		// An ONSHUTDOWN from any other sender only clears the cache; the flag set in shutdown() is
		// what leads to exit.
		if (_isShuttingDown) {
			vCacheTable.shutdown();

			SoundManager.getInstance().setContext(null);
			
			System.out.println("Exiting application !");
			System.exit(0);
		}
		
		return true;
	}

	public void shutdown() {
		System.out.println("shutdown");
		// Set before broadcasting so onShutdown sees it when the broadcast arrives.
		_isShuttingDown = true;
		BroadcastTable.getInstance().broadcast(BroadcastTypeApplication.ONSHUTDOWN, null);
	}

	@Override
	public Object onBroadcastApplication(final BroadcastTypeApplication command, final Object body) {
		switch (command) {
		case ONSHUTDOWN:
			onShutdown();
			break;
		case NONE:
			break;
		default:
			// Only ONSHUTDOWN and NONE are reported as handled.
			return false;
		}

		return true;
	}

	@Override
	public Object onBroadcastNetwork(final BroadcastTypeNetwork command, final Object body) {
		switch (command) {
		case NONE:
			return true;
		default:
			return false;
		}
	}

	private static class SingletonHolder {
		protected static final ShutdownManager _instance = new ShutdownManager();
	}

	public static ShutdownManager getInstance() {
		return SingletonHolder._instance;

	}

	@Override
	public void clear() {

	}
}
