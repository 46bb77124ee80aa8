/*
 * Stand-in for com.auth0.android.Auth0 of the Auth0 Android SDK 2.x (web sign-in SDK): the
 * account (client id and tenant domain) that the sign-in and credentials classes are built on.
 * It talks to no tenant, so it keeps neither; see WebAuthProvider for how a sign-in is answered.
 */
package com.auth0.android;

public class Auth0 {

    /**
     * Any domain is accepted here; the SDK's constructor throws IllegalArgumentException on an
     * invalid domain.
     */
    public Auth0(String clientId, String domain) {
    }
}
