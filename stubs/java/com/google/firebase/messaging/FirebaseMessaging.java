/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase Cloud Messaging
 * SDK: hands out this installation's messaging token. The token is made here, once per
 * installation, and kept in the app's preferences; no Google server is asked.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String kPreferencesName = "com.google.firebase.messaging";
    private static final String kTokenKey = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * Needs the default FirebaseApp; throws IllegalStateException without it.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * A task already complete with the token.
     */
    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
        String token = preferences.getString(kTokenKey, null);
        if (token == null) {
            // This is a random UUID, not a token that FCM could deliver to.
            token = UUID.randomUUID().toString();
            preferences.edit().putString(kTokenKey, token).apply();
        }
        return Tasks.forResult(token);
    }
}
