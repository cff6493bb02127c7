/*
 * Wraps one private SharedPreferences file. Each put opens an editor and applies the change; each
 * get falls back to null or the caller's default. Objects pass through Java serialization and
 * NO_WRAP Base64 into a string entry, and come back the same way. Any failure in either direction
 * is logged and swallowed, so a failed putObject stores nothing and a failed getObject returns
 * null.
 */
package com.zenratra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Persistent key-value cache of the maker's SDK parts, in the app's SharedPreferences. Objects are
 * kept Java-serialised (a list of keys, for example).
 */
public class CacheUtils {
    private static final String PREFS_NAME = "zenratra_cache";
    private final SharedPreferences preferences;

    private CacheUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static CacheUtils get(Context context) {
        // Returns a new wrapper on every call; all wrappers open the same preferences file by
        // name.
        return new CacheUtils(context);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, and a read straight after still sees the new
        // value in memory.
        preferences.edit().putString(key, value).apply();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    /** Null when nothing is stored under the key. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putObject(String key, Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The value and every object it reaches must be Serializable; otherwise writeObject
            // throws and nothing is stored.
            out.writeObject(value);
            out.flush();
            put(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            LogUtils.e("CacheUtils putObject " + key + " failed: " + e.getMessage());
        }
    }

    /** Null when nothing is stored under the key or it cannot be read back. */
    public Object getObject(String key) {
        String stored = getString(key);
        if (stored == null) {
            return null;
        }
        // A string under the key that putObject did not write fails to decode or deserialize here,
        // and the method returns null.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            LogUtils.e("CacheUtils getObject " + key + " failed: " + e.getMessage());
            return null;
        }
    }
}
