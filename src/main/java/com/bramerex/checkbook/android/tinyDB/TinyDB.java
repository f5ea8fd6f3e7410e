/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Every write goes
 * through edit().apply(), which updates the values in memory at once and saves them to disk in the
 * background. Objects are turned into JSON by a new Gson on each call and stored as strings.
 * putObject and getObject must therefore use the same key and a class that Gson can rebuild.
 */
package com.bramerex.checkbook.android.tinyDB;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

/**
 * Small key-value store on the app's default SharedPreferences. Objects are kept as Gson JSON.
 */
public class TinyDB {

    private final SharedPreferences preferences;

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Throws NullPointerException when nothing is stored under the key.
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        // For a missing key the preferences give null, and Gson returns null for null input; the
        // check below turns that into an exception instead of returning null.
        T value = new Gson().fromJson(preferences.getString(key, null), classOfT);
        if (value == null)
            throw new NullPointerException("No object stored under " + key);
        return value;
    }

    /**
     * Goes through putString, so the stored JSON can also be read back as text with getString.
     */
    public void putObject(String key, Object object) {
        putString(key, new Gson().toJson(object));
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
