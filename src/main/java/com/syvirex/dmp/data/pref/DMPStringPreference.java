package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * A String value kept under one key of the given SharedPreferences. Without a default, an unset
 * value reads as null.
 */
public class DMPStringPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final String defaultValue;

    public DMPStringPreference(SharedPreferences preferences, String key) {
        this(preferences, key, null);
    }

    public DMPStringPreference(SharedPreferences preferences, String key, String defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String get() {
        // Without a default, an unset or deleted key reads as null.
        return preferences.getString(key, defaultValue);
    }

    public void set(String value) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
