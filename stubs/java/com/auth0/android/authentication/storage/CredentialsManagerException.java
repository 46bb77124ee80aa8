/*
 * Stand-in for com.auth0.android.authentication.storage.CredentialsManagerException of the Auth0
 * Android SDK 2.x (web sign-in SDK): credentials that could not be read or renewed. A failed
 * renewal carries the AuthenticationException as its cause.
 */
package com.auth0.android.authentication.storage;

import com.auth0.android.Auth0Exception;

public class CredentialsManagerException extends Auth0Exception {

    public CredentialsManagerException(String message) {
        super(message);
    }

    public CredentialsManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
