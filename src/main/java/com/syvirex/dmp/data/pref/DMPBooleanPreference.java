/*
 * Wraps one SharedPreferences key as a boolean. get falls back to the default when the key is
 * absent, and set and delete write through apply.
 */
package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * A boolean value kept under one key of the given SharedPreferences; false unless another default
 * is given.
 */
public class DMPBooleanPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final boolean defaultValue;

    public DMPBooleanPreference(SharedPreferences preferences, String key) {
        this(preferences, key, false);
    }

    public DMPBooleanPreference(SharedPreferences preferences, String key, boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean get() {
        return preferences.getBoolean(key, defaultValue);
    }

    public void set(boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after set already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * After removal, get returns the constructor's default again.
     */
    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
