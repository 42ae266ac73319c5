/*
 * Persists values in Android SharedPreferences files chosen by a Preferences value. Strings and
 * primitives are stored natively, and any other object as Java-serialized bytes encoded in Base64.
 * The Context comes from CacheTable under Data.CONTEXT, so it must be stored there before any
 * preference call. Serialization and decoding failures are not thrown; their stack traces are
 * appended to an error list kept in the ERROR preferences, and null is returned.
 */
package gr.dorveria.bambasclient.datatables;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.dalderia.types.Data;
import com.dalderia.types.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StorageManager {
	
	private static class SingletonHolder {
		protected static final StorageManager _instance = new StorageManager();
	}
	
	public static StorageManager getInstance() {
		return SingletonHolder._instance;
	}
	
	private Context getApplicationContext() {
		// A missing Context makes every preference method throw NullPointerException, and a
		// non-Context value under this key throws ClassCastException.
		return (Context) CacheTable.getInstance().getData(Data.CONTEXT);
	}
	
	/**
	 * Java serialization followed by Base64. Returns null if serialization or encoding fails.
	 */
	public String getBase64(final Object object) {
		final byte[] byteArray = getByteArray(object);
		
		if (byteArray == null) {
			return null;
		}
		
		try {
			return new String(Base64.encode(byteArray, Base64.DEFAULT), "UTF8");
		} catch (UnsupportedEncodingException e) {
			storeError(Log.getStackTraceString(e));
		}
		
		return null;
	}
	
	public byte[] getByteArray(final Object object) {
		// The object and everything it references must be Serializable; otherwise writeObject
		// throws NotSerializableException, an IOException, which is recorded and yields null.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
		    ObjectOutputStream objectOutputStream;
			
		    objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

			objectOutputStream.writeObject(object);
			
			// Closing flushes the object stream's buffered data into the byte buffer before
			// toByteArray reads it.
			objectOutputStream.close();
			byteArrayOutputStream.close();
			
		} catch (IOException e) {
			storeError(Log.getStackTraceString(e));
			return null;
		}
		
		return byteArrayOutputStream.toByteArray();
	}
	
	public Object readBase64Object(final String object) {
		byte[] byteArray;
		
		try {
			// Malformed Base64 makes decode throw IllegalArgumentException to the caller.
			byteArray = Base64.decode(object.getBytes("UTF8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			storeError(Log.getStackTraceString(e));
			return null;
		}
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
		
	    ObjectInputStream objectInputStream;
	    Object data;
		try {
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			// A stream failure or an unresolvable class is recorded and gives null.
			data = objectInputStream.readObject();
			
			objectInputStream.close();
			byteArrayInputStream.close();
			
		} catch (IOException e) {
			storeError(Log.getStackTraceString(e));
			return null;
		} catch (ClassNotFoundException e) {
			storeError(Log.getStackTraceString(e));
			return null;
		}

		return data;
	}
	
	public boolean storeError(final String error) {
		@SuppressWarnings("unchecked")
		ArrayList<String> errorsStacks = (ArrayList<String>) readPreference(Preferences.ERROR, Data.ERRORS_STACK, ArrayList.class.getClass());
		
		if (errorsStacks == null) {
			errorsStacks = new ArrayList<String>();
		}
		
		// Read-append-write: each call rewrites the whole list, which grows by one entry per
		// error.
		errorsStacks.add(error);
		
		return storePreference(Preferences.ERROR, Data.ERRORS_STACK, errorsStacks);
	}
	
	public boolean hasPreference(final Preferences preferences, final Data id, final Class<?> clazz) {
		 Object data = readPreference(preferences, id.getValue(), clazz);

		// False when the key is absent, and also when a stored object cannot be decoded back.
		return data != null;
	}
	
	public Object readPreference(final Preferences preferences, final Data id, final Class<?> clazz) {
		return readPreference(preferences, id.getValue(), clazz);
	}
	
	public Object readPreference(final Preferences preferences, final String id, final Class<?> clazz) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(preferences.getId(), Context.MODE_PRIVATE);
		
		// Because contains is checked first, the defaults below are never returned and a missing
		// key always yields null.
		if (!prefs.contains(id)) {
			return null;
		}
		
		Object data;
		
		// clazz must name the stored type, such as Integer.class for a value written by putInt;
		// asking Integer.class of a String value makes getInt throw ClassCastException.
		if (clazz.equals(Integer.class)) {
			data = prefs.getInt(id, 0);
		} else if (clazz.equals(Float.class)) {
			data = prefs.getFloat(id, 0);
		} else if (clazz.equals(String.class)) {
			data = prefs.getString(id, null);
		} else if (clazz.equals(Boolean.class)) {
			data = prefs.getBoolean(id, false);
		} else if (clazz.equals(Long.class)) {
			data = prefs.getLong(id, 0l);
		} else {
			// Any other class is read as a serialized object written by storePreference's fallback
			// branch.
			data = prefs.getString(id, null);
			
			if (!clazz.equals(String.class)) {
				data = readBase64Object((String) data);
			}
		}
		
		return data;
	}
	
	public boolean storePreference(final Preferences preferences, final Data id, final Object data) {
		// A null value stores nothing and returns false; removePreference clears a key.
		if (data == null) {
			return false;
		}
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(preferences.getId(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (data instanceof String) {
			editor.putString(id.getValue(), (String) data);
		} else if (data instanceof Integer) {
			editor.putInt(id.getValue(), (Integer) data);
		} else if (data instanceof Float) {
			editor.putFloat(id.getValue(), (Float) data);
		} else if (data instanceof String) {
			editor.putString(id.getValue(), (String) data);
		} else if (data instanceof Boolean) {
			editor.putBoolean(id.getValue(), (Boolean) data);
		} else if (data instanceof Long) {
			editor.putLong(id.getValue(), (Long) data);
		} else {
			// If serialization fails, getBase64 returns null, and putString with null removes the
			// key in SharedPreferences.
			editor.putString(id.getValue(), getBase64(data));
		}
		
		// commit writes synchronously before returning.
		editor.commit();
		
		return true;
	}
	public boolean removePreference(final Preferences preferences, final Data id) {
		return removePreference(preferences, id.getValue());
	}
	public boolean removePreference(final Preferences preferences, final String id) {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(preferences.getId(), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		
		// Removing an absent key is allowed, and the method returns true either way.
		editor.remove(id);
		editor.commit();
		
		return true;
	}
}
