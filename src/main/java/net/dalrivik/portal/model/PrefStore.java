/*
 * Thin wrapper over a named, private SharedPreferences file. Every read swallows type mismatches
 * and falls back to the default. Every write opens its own editor, commits synchronously and
 * returns whether the commit succeeded.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefStore {

    public PrefStore(String prefsName, Context c) {
        this.prefsName = prefsName;
        this.context = c;
    }

    /**
     * Remove all
     */
    public void clear() {
        // The commit result is discarded here, unlike in remove and the put methods.
        getPrefs().edit().clear().commit();
    }

    /**
     * Remove one by key
     */
    public boolean remove(String key) {
        Editor e = getPrefs().edit();
        e.remove(key);
        // commit blocks until the change is written and reports success as a boolean.
        return e.commit();
    }

    /**
     * The get* readers return the default both when the key is absent and when it holds another
     * type.
     */
    public int getInt(String key, int defaultValue) {
        try {
            return getPrefs().getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return getPrefs().getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        try {
            return getPrefs().getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return getPrefs().getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public SharedPreferences getPrefs() {
        // The preferences are looked up by name on every call rather than cached, so PrefStore
        // instances given the same name read and write the same file.
        return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Reports presence regardless of the stored type, so it can be true while a typed getter
     * returns its default.
     */
    public boolean contains(String key) {
        return getPrefs().contains(key);
    }

    /**
     * set int value by key
     */
    public boolean putInt(String key, int value) {
        Editor e = getPrefs().edit();
        e.putInt(key, value);
        return e.commit();
    }

    /**
     * set long value by key
     */
    public boolean putLong(String key, long value) {
        Editor e = getPrefs().edit();
        e.putLong(key, value);
        return e.commit();
    }

    /**
     * set String value by key
     */
    public boolean putString(String key, String value) {
        Editor e = getPrefs().edit();
        e.putString(key, value);
        return e.commit();
    }

    /**
     * set boolean value by key
     */
    public boolean putBoolean(String key, boolean value) {
        Editor e = getPrefs().edit();
        e.putBoolean(key, value);
        return e.commit();
    }

    private String prefsName;
    private Context context;
}
