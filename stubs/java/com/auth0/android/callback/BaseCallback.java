/*
 * Stand-in for com.auth0.android.callback.BaseCallback of the Auth0 Android SDK 2.x (web sign-in
 * SDK): the older name of Callback, kept by the SDK as a sub-interface of it.
 */
package com.auth0.android.callback;

import com.auth0.android.Auth0Exception;

public interface BaseCallback<T, U extends Auth0Exception> extends Callback<T, U> {
}
