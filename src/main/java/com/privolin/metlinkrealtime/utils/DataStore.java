package com.privolin.metlinkrealtime.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Singleton over the default shared preferences, the same store the settings screen writes, so
 * the stop codes and names set there are the ones SettingsStore reads.
 */
public class DataStore {

    private static DataStore mInstance = null;
    private SharedPreferences mPrefs;

    private DataStore(Context inContext) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(inContext);
    }

    public static DataStore getInstance(Context inContext) {
        if (mInstance == null) {
            // Only the first caller's Context is used, and it is reduced to the application
            // context so no Activity is held. Host.reset clears mInstance between tests.
            mInstance = new DataStore(inContext.getApplicationContext());
        }
        return mInstance;
    }

    public boolean getBool(String key) {
        // A key that was never saved reads as false.
        return mPrefs.getBoolean(key, false);
    }

    public void saveBool(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key) {
        // A key that was never saved reads as null.
        return mPrefs.getString(key, null);
    }

    public void saveString(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }
}
