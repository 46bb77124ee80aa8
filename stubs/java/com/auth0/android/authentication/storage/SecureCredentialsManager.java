/*
 * Stand-in for com.auth0.android.authentication.storage.SecureCredentialsManager of the Auth0
 * Android SDK 2.x (web sign-in SDK): saves the credentials of a sign-in, tells whether usable ones
 * are stored, hands them back (renewing expired ones with the refresh token) and clears them.
 * The SDK encrypts what it stores with the Android KeyStore; this stand-in keeps it in the plain
 * SharedPreferencesStorage it is given. Nothing is stored until the app saves the credentials of a
 * sign-in, and a sign-in succeeds only with the account a test hands to
 * WebAuthProvider.setTestCredentials, so by default there are no stored credentials.
 */
package com.auth0.android.authentication.storage;

import android.content.Context;

import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class SecureCredentialsManager {

    private static final String KEY_CREDENTIALS = "com.auth0.credentials";

    private final AuthenticationAPIClient apiClient;
    private final SharedPreferencesStorage storage;

    /**
     * The context goes unused here, while the SDK builds its KeyStore encryption from it.
     */
    public SecureCredentialsManager(Context context, AuthenticationAPIClient apiClient, SharedPreferencesStorage storage) {
        this.apiClient = apiClient;
        this.storage = storage;
    }

    /**
     * Credentials without an access token and an id token, or without an expiry date, cannot be
     * used later and are refused, as the SDK refuses them.
     */
    public void saveCredentials(Credentials credentials) throws CredentialsManagerException {
        if ((isEmpty(credentials.getAccessToken()) && isEmpty(credentials.getIdToken())) || credentials.getExpiresAt() == null) {
            throw new CredentialsManagerException("Credentials must have a valid date of expiration and a valid access_token or id_token value.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id_token", credentials.getIdToken());
            json.put("access_token", credentials.getAccessToken());
            json.put("token_type", credentials.getType());
            json.put("refresh_token", credentials.getRefreshToken());
            json.put("expires_at", credentials.getExpiresAt().getTime());
            json.put("scope", credentials.getScope());
        } catch (JSONException e) {
            throw new CredentialsManagerException("The Credentials could not be stored.", e);
        }
        storage.store(KEY_CREDENTIALS, json.toString());
    }

    /**
     * Stored credentials count as valid while they have not expired, or when they can be renewed
     * with a refresh token.
     */
    public boolean hasValidCredentials() {
        Credentials credentials = readCredentials();
        if (credentials == null) {
            return false;
        }
        return !isEmpty(credentials.getRefreshToken()) || !hasExpired(credentials);
    }

    /**
     * Hands back the stored credentials, renewing them first when they have expired. The callback
     * is called on the calling thread.
     */
    public void getCredentials(Callback<Credentials, CredentialsManagerException> callback) {
        // This runs synchronously here, while the SDK does this work on a background executor.
        Credentials credentials = readCredentials();
        if (credentials == null) {
            callback.onFailure(new CredentialsManagerException("No Credentials were previously set."));
            return;
        }
        if (!hasExpired(credentials)) {
            callback.onSuccess(credentials);
            return;
        }
        if (isEmpty(credentials.getRefreshToken())) {
            callback.onFailure(new CredentialsManagerException("No Credentials were previously set."));
            return;
        }

        Credentials renewed;
        try {
            renewed = apiClient.renewAuth(credentials.getRefreshToken());
        } catch (AuthenticationException e) {
            callback.onFailure(new CredentialsManagerException("An error occurred while trying to use the Refresh Token to renew the Credentials.", e));
            return;
        }

        // A renewal that brings no new refresh token keeps the stored one.
        String refreshToken = isEmpty(renewed.getRefreshToken()) ? credentials.getRefreshToken() : renewed.getRefreshToken();
        Credentials fresh = new Credentials(renewed.getIdToken(), renewed.getAccessToken(), renewed.getType(),
                                            refreshToken, renewed.getExpiresAt(), renewed.getScope());
        try {
            saveCredentials(fresh);
        } catch (CredentialsManagerException e) {
            callback.onFailure(e);
            return;
        }
        callback.onSuccess(fresh);
    }

    public void clearCredentials() {
        storage.remove(KEY_CREDENTIALS);
    }

    private Credentials readCredentials() {
        String stored = storage.retrieveString(KEY_CREDENTIALS);
        if (isEmpty(stored)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            return new Credentials(json.optString("id_token", null),
                                   json.optString("access_token", null),
                                   json.optString("token_type", null),
                                   json.optString("refresh_token", null),
                                   new Date(json.getLong("expires_at")),
                                   json.optString("scope", null));
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean hasExpired(Credentials credentials) {
        return credentials.getExpiresAt() == null || credentials.getExpiresAt().getTime() <= System.currentTimeMillis();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
