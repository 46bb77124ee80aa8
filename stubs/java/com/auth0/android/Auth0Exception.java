/*
 * Stand-in for com.auth0.android.Auth0Exception of the Auth0 Android SDK 2.x (web sign-in SDK):
 * the common base of the SDK's errors, which the callback types are bounded by.
 */
package com.auth0.android;

public class Auth0Exception extends RuntimeException {

    public Auth0Exception(String message) {
        super(message);
    }

    public Auth0Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
