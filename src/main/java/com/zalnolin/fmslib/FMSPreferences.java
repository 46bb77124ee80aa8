package com.zalnolin.fmslib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named preference files of the application, read and written by key. Unset values read as
 * false, 0 or an empty string.
 */
public class FMSPreferences {
    public static final String DEFAULT_PREFERENCES_NAME = "FMSDefaultPreferences";

    /**
     * MODE_PRIVATE: only this application can read these files.
     */
    private static SharedPreferences preferences(String name) {
        return FMSApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean preferenceBoolean(String name, String key) {
        return preferences(name).getBoolean(key, false);
    }

    public static void setPreferenceBoolean(String name, String key, boolean value) {
        // Committed at once: the crash handler writes here just before the process dies.
        preferences(name).edit().putBoolean(key, value).commit();
    }

    public static long preferenceLong(String name, String key) {
        return preferences(name).getLong(key, 0);
    }

    public static void setPreferenceLong(String name, String key, long value) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        preferences(name).edit().putLong(key, value).apply();
    }

    public static String preferenceString(String name, String key) {
        // An unset key reads as "", never null.
        return preferences(name).getString(key, "");
    }

    public static void setPreferenceString(String name, String key, String value) {
        preferences(name).edit().putString(key, value).apply();
    }

    public static void removePreference(String name, String key) {
        preferences(name).edit().remove(key).apply();
    }
}
