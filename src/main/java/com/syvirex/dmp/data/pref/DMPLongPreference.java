package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * A long value kept under one key of the given SharedPreferences; 0 when unset.
 */
public class DMPLongPreference {
    private final SharedPreferences preferences;
    private final String key;

    public DMPLongPreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public long get() {
        // An unset or deleted key reads as 0.
        return preferences.getLong(key, 0L);
    }

    public void set(long value) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        preferences.edit().putLong(key, value).apply();
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
