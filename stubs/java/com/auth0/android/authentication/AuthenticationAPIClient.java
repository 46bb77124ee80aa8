/*
 * Stand-in for com.auth0.android.authentication.AuthenticationAPIClient of the Auth0 Android SDK
 * 2.x (web sign-in SDK): the client of the tenant's authentication API that the credentials
 * manager refreshes tokens through. It calls no server: a refresh is answered only with the
 * credentials a test handed to WebAuthProvider.setTestCredentials, and refused otherwise.
 */
package com.auth0.android.authentication;

import com.auth0.android.Auth0;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;

public class AuthenticationAPIClient {

    private final Auth0 auth0;

    public AuthenticationAPIClient(Auth0 auth0) {
        this.auth0 = auth0;
    }

    /**
     * Exchanges a refresh token for new credentials. Only the account handed in by a test can
     * answer; without it the refresh token is refused as the server would refuse an unknown one.
     */
    public Credentials renewAuth(String refreshToken) throws AuthenticationException {
        // Any non-empty token is accepted here, while the SDK returns a Request to execute.
        Credentials account = WebAuthProvider.getTestCredentials();
        if (account == null || refreshToken == null || refreshToken.isEmpty()) {
            throw new AuthenticationException("invalid_grant", "Unknown or invalid refresh token.");
        }
        return account;
    }
}
