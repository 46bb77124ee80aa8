/*
 * Stand-in for com.auth0.android.authentication.AuthenticationException of the Auth0 Android SDK
 * 2.x (web sign-in SDK): a failed sign-in or token request, with the server's error code and
 * description.
 */
package com.auth0.android.authentication;

import com.auth0.android.Auth0Exception;

public class AuthenticationException extends Auth0Exception {

    private final String code;
    private final String description;

    public AuthenticationException(String code, String description) {
        super("An error occurred when trying to authenticate with the server: " + description);
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
