/*
 * Each instance opens its named file once in MODE_PRIVATE and keeps the handle for all reads and
 * writes.
 */
package com.wh.watermarkphoto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes strings in one SharedPreferences file, named by the caller.
 */
public class SPUtils {
    private final SharedPreferences preferences;

    public SPUtils(Context context, String prefsName) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * null when the key was never written.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but reads through this same file see the new
        // value at once.
        preferences.edit().putString(key, value).apply();
    }
}
