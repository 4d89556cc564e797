/*
 * Wraps one private SharedPreferences store with typed load and store calls, defaults written only
 * for keys that are absent, and listeners registered per key. The storeB, storeI and storeS calls
 * only stage values on a single shared editor, and nothing is persisted until save() commits that
 * editor. When the store reports a changed key, onSharedPreferenceChanged passes the key to every
 * non-null listener registered under it, in registration order.
 */
package edu.mit.media.ie.shair.network_wifi.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MP2PNetworkConfig implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private static final String PREF_NAME = "shair_network_wifi";
	
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	
	/**
	 * Maps each preference key to its listeners; registering the same listener twice for a key
	 * adds it twice.
	 */
	private HashMap<String, List<MP2PNetworkConfigListener> > listenerListMap;
	
	public MP2PNetworkConfig(Context ctx) {
		sharedPref = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		listenerListMap = new HashMap<String, List<MP2PNetworkConfigListener> >();
		// From here on this object hears about changes to every key in the store, not only keys
		// that have listeners.
		sharedPref.registerOnSharedPreferenceChangeListener(this);
		// One editor is reused for the object's lifetime, so edits staged by different callers
		// pile up until the next save().
		editor = sharedPref.edit(); // get editor that will be used to store preference values.
	}
	
	public void setListener(String key, MP2PNetworkConfigListener listener) {
		List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(key);
		
		if (listenerList == null) {
			listenerList = new ArrayList<MP2PNetworkConfigListener>();
			listenerListMap.put(key, listenerList);
		}
		
		listenerList.add(listener);
	}

	public void removeListener(String key, MP2PNetworkConfigListener listener) {
		List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(key);
		
		if (listenerList != null) {
			for (MP2PNetworkConfigListener item: listenerList) {
				// Matches by identity and removes only the first occurrence; the break also ends
				// the for-each right after the removal, before the next step of the iterator would
				// throw ConcurrentModificationException.
				if (item != null && item == listener) {
					listenerList.remove(item);
					break;
				}
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Keys with no registered listeners are ignored.
		List<MP2PNetworkConfigListener> listenerList = listenerListMap.get(key);
		
		if (listenerList != null) {
			for (MP2PNetworkConfigListener item: listenerList) {
				if (item != null) {
					item.preferenceChanged(key);
				}
			}
		}
	}
	
	public void setDefaultB(String key, boolean def) {
		// A key that already holds a value, even false, 0 or an empty string, keeps it; otherwise
		// the default is staged and committed at once, and that commit also writes any other edits
		// still staged on the shared editor.
		if (sharedPref.getAll().get(key) == null) {
			storeB(key, def);
			save();
		}
	}

	public void setDefaultI(String key, int def) {
		if (sharedPref.getAll().get(key) == null) {
			storeI(key, def);
			save();
		}
	}

	public void setDefaultS(String key, String def) {
		if (sharedPref.getAll().get(key) == null) {
			storeS(key, def);
			save();
		}
	}

	/**
	 * An absent key reads as false here, 0 from loadI and an empty string from loadS.
	 */
	public boolean loadB(String key) {
		return sharedPref.getBoolean(key, false);
	}
	
	public int loadI(String key) {
		return sharedPref.getInt(key, 0);
	}

	public String loadS(String key) {
		return sharedPref.getString(key, "");
	}
	
	public void storeB(String key, boolean val) {
		editor.putBoolean(key, val);
		// actual save is done via save()
	}

	public void storeI(String key, int val) {
		editor.putInt(key, val);
		// actual save is done via save()
	}
	
	public void storeS(String key, String val) {
		editor.putString(key, val);
		// actual save is done via save()
	}
	
	/**
	 * Commits everything staged since the last commit in one synchronous write and returns whether
	 * the write succeeded.
	 */
	public boolean save() {
		return editor.commit();
	}
	
	/**
	 * Base for the holders below, each of which stores one default value of a single type.
	 */
	class defValue {}
	class defValueB extends defValue 
	{
		public boolean def;
		public defValueB(boolean def) { this.def = def; }
	}
	class defValueI extends defValue 
	{
		public int def;
		public defValueI(int def) { this.def = def; }
	}
	class defValueS extends defValue 
	{
		public String def;
		public defValueS(String def) { this.def = def; }
	}
}
