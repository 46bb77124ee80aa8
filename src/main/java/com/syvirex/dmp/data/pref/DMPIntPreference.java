package com.syvirex.dmp.data.pref;

import android.content.SharedPreferences;

/**
 * An int value kept under one key of the given SharedPreferences; 0 unless another default is
 * given.
 */
public class DMPIntPreference {
    private final SharedPreferences preferences;
    private final String key;
    private final int defaultValue;

    public DMPIntPreference(SharedPreferences preferences, String key) {
        this(preferences, key, 0);
    }

    public DMPIntPreference(SharedPreferences preferences, String key, int defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int get() {
        // Returns the default when the key is unset or was deleted.
        return preferences.getInt(key, defaultValue);
    }

    /**
     * @return true once a value has been stored under the key (and not deleted since).
     */
    public boolean isSet() {
        // Tells a stored 0, or a stored default, apart from a key that was never set.
        return preferences.contains(key);
    }

    public void set(int value) {
        // apply() updates the in-memory value at once and writes to disk in the background.
        preferences.edit().putInt(key, value).apply();
    }

    public void delete() {
        preferences.edit().remove(key).apply();
    }
}
