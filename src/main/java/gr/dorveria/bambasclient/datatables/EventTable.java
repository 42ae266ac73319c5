/*
 * Registers Event handlers per BroadcastTypeApplication and fires them through onEvent. Each
 * type's events are kept as a hashCode-keyed map inside CacheTable rather than in a field here.
 * register puts an event into that map and, when it has a delete trigger, records its hash code in
 * vEventHashcodes. A later onEvent for the trigger type then unregisters it. onEvent hands the
 * arguments to each event, runs it, and drops non-repeatable ones, while unregistering calls the
 * event's deleteObjects and delete.
 */
package gr.dorveria.bambasclient.datatables;

import com.dalderia.types.BroadcastTypeApplication;

import gr.dorveria.bambasclient.interfaces.TableInterface;
import gr.dorveria.bambasclient.model.instance.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Events of each broadcast type live in CacheTable under the type's value, as a map from hashCode
 * to Event. vEventHashcodes holds, under each delete-trigger type, the hash codes of the events
 * that onEvent unregisters before dispatching that type.
 */
public class EventTable implements TableInterface {
	
	private final HashMap<BroadcastTypeApplication, Set<Integer>> vEventHashcodes = new HashMap<BroadcastTypeApplication, Set<Integer>>();
	
	public static EventTable getInstance() {
		return SingletonHolder._instance;
	}
	
	public void register(final Event event) {
		// The map is fetched fresh each time, so after a CacheTable.clear() this type has no map
		// and a new one is created below.
		Map<Integer, Event> events = getAllByType(event.getBroadcastId());

		if (events == null) {
			events = new HashMap<Integer, Event>();
		}

		synchronized(events) {
			// An event that does not allow multiples replaces every event of its type; registering
			// it into a map of three leaves one entry.
			if (!event.allowMultiple()) {
				events.clear();
			}
			
			// Keyed by hashCode, so two events of the same type with equal hash codes overwrite
			// each other.
			events.put(event.hashCode(), event);
		}
		
		addHashcode(event);

		// Writing the map back matters only for a new map; an existing one is already the stored
		// instance.
		CacheTable.getInstance().addData(event.getBroadcastId(), events);
	}
	
	public void unregister(final Event event) {
		unregister(event.getBroadcastId(), event.hashCode());
	}
	
	public void unregister(final BroadcastTypeApplication eventType, final int hashcode) {
		final Map<Integer, Event> events = getAllByType(eventType);
		
		if (events == null) {
			return;
		}
		
		Event e;
		
		synchronized(events) {
			e = events.remove(hashcode);
		}
		
		// Cleanup runs only if the hash code was present, so an absent code does nothing beyond
		// storing the same map again.
		if (e != null) {
			e.deleteObjects();
			e.delete();
			deleteHashcode(e);
			
			System.out.println("Unregistering event : " + e.toString() + " hashcode : " + e.hashCode() + " OBJ : " + e.getTriggerDelete() + " EVENT : " + eventType );
		}
		
		CacheTable.getInstance().addData(eventType, events);
	}
	
	public void unregister(final BroadcastTypeApplication eventType) {
		final Map<Integer, Event> events = getAllByType(eventType);
		
		if (events == null) {
			return;
		}
		
		System.out.println("Clearing list for events : " + eventType + " Size : " + events.size());
		
		synchronized (events) {
			for(final Event event : events.values()) {
				if (event == null) {
					continue;
				}
				
				event.deleteObjects();
				event.delete();
	
				deleteHashcode(event);
			}
			
			// Empties the map but leaves it in CacheTable, so contains(eventType) still returns
			// true afterwards.
			events.clear();
		}
	}
	
	private Map<Integer, Event> getAllByType(final BroadcastTypeApplication eventType) {
		Object data = CacheTable.getInstance().getData(eventType);
		
		@SuppressWarnings("unchecked")
		Map<Integer, Event> events = (data == null || !(data instanceof Map)) ? null : (Map<Integer, Event>) data;

		return events;
	}
	
	public boolean contains(final BroadcastTypeApplication eventType) {
		// True once any map exists for the type, even an emptied one.
		return getAllByType(eventType) != null;
	}
	
	public boolean remove(final Event event) {
		final Map<Integer, Event> events = getAllByType(event.getBroadcastId());
		
		// The event's type must already have a map. Unlike unregister, this only takes the entry
		// out, leaving deleteObjects, delete and the trigger hash code untouched.
		synchronized (events) {
			return events.remove(event.hashCode()) != null;
		}
	}
	
	private void addHashcode(final Event e) {
		// Events whose trigger is NONE are never unregistered by onEvent, so nothing is recorded
		// for them.
		if (e.getTriggerDelete() == BroadcastTypeApplication.NONE) {
			return;
		}
		
		Set<Integer> set;
		
		synchronized(vEventHashcodes) {
			set = vEventHashcodes.get(e.getTriggerDelete());
		}
		
		if (set == null) {
			set = new HashSet<Integer>();
		}
		
		synchronized(set) {
			set.add(e.hashCode());	
		}
		
		synchronized (vEventHashcodes) {
			vEventHashcodes.put(e.getTriggerDelete(), set);
		}
	}
	
	private Set<Integer> getHashcodes(final BroadcastTypeApplication command) {
		synchronized (vEventHashcodes) {
			return vEventHashcodes.get(command);	
		}
	}
	
	private boolean deleteHashcode(final Event e) {
		HashSet<Integer> set;
		
		synchronized(vEventHashcodes) {
			// The cast relies on addHashcode, which only ever creates HashSets.
			set = (HashSet<Integer>) vEventHashcodes.get(e.getTriggerDelete());	
		}
		
		if (set == null) {
			return false;
		}
		
		synchronized (set) {
			return set.remove(e.hashCode());
		}
	}
	
	public void onEvent(final BroadcastTypeApplication eventType) {
		onEvent(eventType, null);
	}
	
	public void onEvent(final BroadcastTypeApplication eventType, final Object obj) {
		onEvent(eventType, obj, null);
	}
	
	public void onEvent(final BroadcastTypeApplication eventType, final Object obj, final Object obj2) {
		List<Object> objects = new ArrayList<>();
		
		// obj is added even when null, so onEvent(type) hands every event a one-element list
		// holding null; obj2 is added only when non-null.
		objects.add(obj);
		
		if (obj2 != null) {
			objects.add(obj2);
		}
		
		onEvent(eventType, objects);
	}
	
	/**
	 * Events listed under the fired type's hash-code set are unregistered first, whatever their own
	 * type. The remaining events are then collected under the map lock, and non-repeatable ones are
	 * removed from the map. Handlers run only after the lock is released.
	 */
	private void onEvent(final BroadcastTypeApplication eventType, final List<Object> objects) {
		Set<Integer> eventCodes = getHashcodes(eventType);
		
		if (eventCodes != null) {
			synchronized(eventCodes) {
				// Iterates a copy because unregister calls deleteHashcode, which removes codes
				// from this same set. Java monitors are reentrant, so that inner lock on the set
				// does not block while it is held here.
				for(final Integer code : new ArrayList<Integer>(eventCodes)) {
					// Only hash codes are stored, not the event's own type, so every type's map is
					// tried; types without a map return early in unregister.
					for(final BroadcastTypeApplication type : BroadcastTypeApplication.values()) {
						unregister(type, code);
					}
				}
			}
		}

		Map<Integer, Event> events = getAllByType(eventType);
		
		if (events == null) {
			return;
		}
		
		List<Event> callable = null;
		
		synchronized (events) {
			for(Iterator<Map.Entry<Integer, Event>> it = events.entrySet().iterator(); it.hasNext(); ) {
				// Allocated on the first entry, so an empty map leaves callable null.
				if (callable == null) {
					callable = new ArrayList<Event>();
				}
				
				Event event = it.next().getValue();
				
				if (event == null) {
					continue;
				}
				
				if (objects != null){
					for(Object obj : objects) {
						event.addObject(obj);
					}
				}
				
				callable.add(event);
				
				if (!event.isRepeatable()) {
					// Removing through the iterator drops entries mid-iteration without a
					// ConcurrentModificationException.
					it.remove();
				}
			}
		}
		
		// No registered events of this type
		if (callable == null) {
			return;
		}
		
		// Handlers run outside the map lock, so one may register or unregister events of this type
		// without disturbing the iteration above.
		for(final Event event : callable) {
			event.run();
			// deleteObjects follows every run, while delete runs only for events already taken out
			// of the map.
			event.deleteObjects();
			
			if (!event.isRepeatable()) {
				event.delete();	
			}
		}
		
		callable.clear();
	}

	/**
	 * Iterates a snapshot from getDataMap and a copy of each events map, so unregistering does not
	 * change the collection being walked.
	 */
	private void clearEvents() {
		HashMap<String, Object> events = CacheTable.getInstance().getDataMap();
		
		synchronized(events) {
			for(Map.Entry<String, Object> entry : events.entrySet()) {
				if (entry.getValue() instanceof Map) {
					for(final Object value : new ArrayList<Object>(((Map<?, ?>) entry.getValue()).values())) {
						if (value instanceof Event) {
							unregister((Event) value);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void clear() {
		// Every event is unregistered first, so each one's deleteObjects and delete run before the
		// hash-code sets are discarded.
		clearEvents();
		
		synchronized (vEventHashcodes) {
			for(Object subValue : vEventHashcodes.values()) {
				if (subValue instanceof ArrayList<?>) {
					ArrayList<?> sub = (ArrayList<?>) subValue;
					
					sub.clear();
				}
			}
			
			vEventHashcodes.clear();
		}
	}
	
	private static class SingletonHolder {
		protected static final EventTable _instance = new EventTable();
	}
}
