package com.zalnolin.fmslib;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Each method mirrors a WebViewClient callback and gets the delegating client as its first
 * argument. Every default forwards to the matching super_ method, so an implementer overrides only
 * the callbacks it wants to change and keeps the platform behaviour for the rest.
 */
public interface FMSWebViewClientDelegate {
    /**
     * Returning true means the implementer handled the URL and the web view does not load it.
     */
    default boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request) {
        // The platform default returns false, so the web view loads the URL itself.
        return client.super_shouldOverrideUrlLoading(view, request);
    }

    /**
     * An override that still wants the platform behaviour must call the super_ method itself.
     */
    default void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
        client.super_onPageFinished(view, url);
    }

    default void onReceivedError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceError error) {
        client.super_onReceivedError(view, request, error);
    }

    default void onReceivedHttpError(FMSDelegatingWebViewClient client, WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        client.super_onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * An override that does not forward must call proceed or cancel on handler, or the load
     * waits for an answer.
     */
    default void onReceivedSslError(FMSDelegatingWebViewClient client, WebView view, SslErrorHandler handler, SslError error) {
        // The platform default cancels the load, so an SSL error stops the page unless an override
        // calls proceed.
        client.super_onReceivedSslError(view, handler, error);
    }
}
