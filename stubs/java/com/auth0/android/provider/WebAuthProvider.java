/*
 * Stand-in for com.auth0.android.provider.WebAuthProvider of the Auth0 Android SDK 2.x (web
 * sign-in SDK): the browser sign-in with the tenant's universal login page. No browser and no
 * tenant are involved: a sign-in fails as cancelled by the user, unless a test has handed in an
 * account with setTestCredentials, whose credentials are then returned as the sign-in's result.
 * The app's own checks on the returned tokens (expiry, scopes) still apply to them.
 */
package com.auth0.android.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.result.Credentials;

import java.util.HashMap;
import java.util.Map;

public class WebAuthProvider {

    private static Credentials testCredentials = null;

    /**
     * Hands in the account that later sign-ins (and refreshes) answer with; null takes it back,
     * so sign-ins are refused again.
     */
    public static synchronized void setTestCredentials(Credentials credentials) {
        testCredentials = credentials;
    }

    public static synchronized Credentials getTestCredentials() {
        return testCredentials;
    }

    private static Map<String, Object> lastParameters = new HashMap<>();

    /** What the last sign-in asked the sign-in page for (prompt, login_hint, scope, ...), for tests. */
    public static synchronized Map<String, Object> getLastParameters() {
        return lastParameters;
    }

    public static Builder login(Auth0 account) {
        return new Builder(account);
    }

    public static class Builder {

        private final Auth0 account;
        private final Map<String, Object> parameters = new HashMap<>();
        private String scheme = "https";

        Builder(Auth0 account) {
            this.account = account;
        }

        public Builder withScheme(String scheme) {
            // This is kept but never read here, while the SDK builds the callback URL with it.
            this.scheme = scheme;
            return this;
        }

        public Builder withParameters(Map<String, ?> parameters) {
            this.parameters.putAll(parameters);
            return this;
        }

        public Builder withScope(String scope) {
            parameters.put("scope", scope);
            return this;
        }

        public Builder withAudience(String audience) {
            parameters.put("audience", audience);
            return this;
        }

        public Builder withConnection(String connectionName) {
            parameters.put("connection", connectionName);
            return this;
        }

        /**
         * The result arrives later on the main thread, as it does when the browser returns to the
         * app.
         */
        public void start(Context context, Callback<Credentials, AuthenticationException> callback) {
            synchronized (WebAuthProvider.class) {
                lastParameters = new HashMap<>(parameters);
            }
            final Credentials credentials = getTestCredentials();
            // The context is ignored here, while the SDK launches the browser with it.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (credentials != null) {
                    callback.onSuccess(credentials);
                } else {
                    callback.onFailure(new AuthenticationException("a0.authentication_canceled",
                                                                   "The user closed the browser app and the authentication was canceled."));
                }
            });
        }
    }
}
