/*
 * Stand-in for com.auth0.android.authentication.storage.SharedPreferencesStorage of the Auth0
 * Android SDK 2.x (web sign-in SDK): key/value storage in a private SharedPreferences file, where
 * the credentials manager keeps the saved credentials.
 */
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStorage {

    private static final String SHARED_PREFERENCES_NAME = "com.auth0.authentication.storage";

    private final SharedPreferences sp;

    public SharedPreferencesStorage(Context context) {
        sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * These are package-private here, while the SDK's storage methods are public.
     */
    void store(String name, String value) {
        if (value == null) {
            sp.edit().remove(name).apply();
        } else {
            sp.edit().putString(name, value).apply();
        }
    }

    String retrieveString(String name) {
        return sp.getString(name, null);
    }

    void remove(String name) {
        sp.edit().remove(name).apply();
    }
}
