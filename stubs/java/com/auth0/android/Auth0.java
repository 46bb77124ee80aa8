/*
 * Stand-in for com.auth0.android.Auth0 of the Auth0 Android SDK 2.x (web sign-in SDK): the
 * account (client id and tenant domain) that the sign-in and credentials classes are built on.
 * It talks to no tenant; see WebAuthProvider for how a sign-in is answered.
 */
package com.auth0.android;

public class Auth0 {

    private final String clientId;
    private final String domain;

    public Auth0(String clientId, String domain) {
        this.clientId = clientId;
        this.domain = domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDomain() {
        return domain;
    }
}
