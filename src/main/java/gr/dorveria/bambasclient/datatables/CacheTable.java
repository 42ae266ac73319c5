/*
 * Holds a process-wide key-value store behind one lazily created instance, keyed by strings. The
 * overloads that take Data or BroadcastTypeApplication keys convert them with getValue() and
 * delegate to the String versions. HashMap values act as sub-tables, read and written through the
 * sub-data methods. Typed getters check the stored value's type and fall back to a default instead
 * of throwing. Reads and writes of the top-level map lock on that map.
 */
package gr.dorveria.bambasclient.datatables;

import com.dalderia.types.BroadcastTypeApplication;
import com.dalderia.types.Data;

import gr.dorveria.bambasclient.interfaces.TableInterface;

import java.util.HashMap;

public class CacheTable implements TableInterface {
	
	/**
	 * Values are arbitrary objects. EventTable keeps its per-type event maps here and mutates them
	 * in place, so a stored value can change without another put.
	 */
	private final HashMap<String, Object> vCacheData = new HashMap<String, Object>();
	
	public static CacheTable getInstance() {
		return SingletonHolder._instance;
	}
	
	public void addData(final BroadcastTypeApplication key, final Object value) {
		addData(key.getValue(), value);
	}
	
	public void addData(final Data key, final Object value) {
		addData(key.getValue(), value);
	}
	
	public void addData(final String key, final Object value) {
		synchronized (vCacheData) {
			vCacheData.put(key, value);
		}
	}
	
	public void addSubData(final Data key, final String subKey, final Object value) {
		addSubData(key.getValue(), subKey, value);
	}
	
	/**
	 * An existing sub-map is updated in place, and a missing one is created.
	 */
	public void addSubData(final String key, final String subKey, final Object value) {
		HashMap<String, Object> map = getSubList(key);
		
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		
		synchronized (map) {
			map.put(subKey, value);	
		}
		
		// Storing the map again matters only when it was just created; for an existing map it puts
		// the same instance back under key.
		addData(key, map);
	}
	
	public String getSubString(final String key, final String subKey) {
		Object value = getSubData(key, subKey);
		
		// Returns null both for a missing key or sub-key and for a value of another type; for
		// example, an Integer 5 under subKey gives null.
		if (value == null || !(value instanceof String)) {
			return null;
		}
		
		return (String) value;
	}
	
	public Object getSubData(final Data key, final String subKey) {
		return getSubData(key.getValue(), subKey);
	}
	
	public Object getSubData(final String key, final String subKey) {
		HashMap<String, Object> map = getSubList(key);
		
		if (map == null) {
			return null;
		}
		
		return map.get(subKey);
	}
	
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getSubList(final String key) {
		return (HashMap<String, Object>) getData(key);
	}
	
	public String getString(final Data key) {
		return getString(key.getValue());
	}
	
	public String getString(final String key) {
		Object value = getData(key);
		
		if (value == null || !(value instanceof String)) {
			return null;
		}

		return (String) value;
	}
	
	public boolean getBooleanP(final Data key) {
		Boolean value = getBoolean(key.getValue());

		if (value == null) {
			return false;
		}
		
		return value;
	}
	
	public Boolean getBoolean(final Data key) {
		return getBoolean(key.getValue());
	}
	
	public Boolean getBoolean(final String key) {
		Object value = getData(key);
		
		// A missing or non-Boolean value yields false, not null.
		if (value == null || !(value instanceof Boolean)) {
			return false;
		}

		return (Boolean) value;
	}
	
	public int getIntP(final Data key) {
		Integer value = getInt(key.getValue());
		
		// A missing or non-Integer value becomes 0.
		if (value == null) {
			return 0;
		}
		
		return (int) value;
	}
	
	public Integer getInt(final Data key) {
		return getInt(key.getValue());
	}
	
	public Integer getInt(final String key) {
		Object value = getData(key);
		
		if (value == null || !(value instanceof Integer)) {
			return null;
		}
		
		return (Integer) value;
	}
	
	public Object getData(final BroadcastTypeApplication key) {
		return getData(key.getValue());
	}
	
	public Object getData(final Data key) {
		return getData(key.getValue());
	}
	
	public Object getData(final String key) {
		synchronized (vCacheData) {
			return vCacheData.get(key);
		}
	}
	
	public HashMap<String, Object> getDataMap() {
		// Shallow copy taken under the lock, so callers can iterate it while the cache changes;
		// the values themselves are still shared.
		synchronized (vCacheData) {
			return new HashMap<String, Object>(vCacheData);
		}
	}
	
	public int getAndRemoveInt(final Data key) {
		// The key must hold an Integer: a missing key yields null, and unboxing it throws
		// NullPointerException, while another type throws ClassCastException.
		return (Integer) getAndRemove(key.getValue());
	}
	
	public Object getAndRemove(final Data key) {
		return getAndRemove(key.getValue());
	}
	
	public Object getAndRemove(final String key) {
		return remove(key);
	}
	
	public boolean containsValue(final String value) {
		return containsObject(value);
	}
	
	public boolean containsValue(final int value) {
		return containsObject(value);
	}
	
	private boolean containsObject(final Object value) {
		return vCacheData.containsValue(value);
	}
	
	public Object remove(final Data key) {
		return remove(key.getValue());
	}
	
	public Object remove(final BroadcastTypeApplication key) {
		return remove(key.getValue());
	}
	
	public Object remove(final String key) {
		synchronized (vCacheData) {
			return vCacheData.remove(key);
		}
	}
	
	public void shutdown() {
		clear();
	}
	
	@Override
	public void clear() {
		synchronized (vCacheData) {
			// Nested HashMaps are emptied before the top map is cleared, so anyone still holding
			// one, such as EventTable with its event maps, sees it empty too.
			for(Object value : vCacheData.values()) {
				if (value instanceof HashMap<?,?>) {
					HashMap<?,?> sub = (HashMap<?,?>) value;
					
					sub.clear();
				}
			}
			
			vCacheData.clear();
		}
	}
	
	/**
	 * The JVM creates _instance on the first getInstance() call, and class initialization makes
	 * that creation thread-safe.
	 */
	private static class SingletonHolder {
		protected static final CacheTable _instance = new CacheTable();
	}
}
