/*
 * Stand-in for com.auth0.android.callback.Callback of the Auth0 Android SDK 2.x (web sign-in
 * SDK): the result callback of every asynchronous call.
 */
package com.auth0.android.callback;

import com.auth0.android.Auth0Exception;

public interface Callback<T, U extends Auth0Exception> {

    void onSuccess(T result);

    void onFailure(U error);
}
