/*
 * Callback contract for network and application broadcasts; each passes a typed event and an
 * untyped extra object, and returns an Object.
 */
package gr.dorveria.bambasclient.interfaces;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.BroadcastTypeNetwork;

public interface BroadcastListenerInterface
{
	Object onBroadcastNetwork(final BroadcastTypeNetwork broadcastType, final Object miscObj);

	Object onBroadcastApplication(final BroadcastTypeApplication broadcastType, final Object miscObj);
}
