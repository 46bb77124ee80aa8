/*
 * Routes five WebViewClient callbacks to a delegate and exposes the platform versions as super_
 * methods. The WebView calls an override here, which passes this client and the arguments to the
 * delegate. A delegate method that keeps its interface default calls the matching super_ method,
 * which reaches WebViewClient's own code. Any callback not overridden here keeps the plain
 * WebViewClient behaviour and never reaches the delegate.
 */
package com.zalnolin.fmslib;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that hands each callback to its delegate, and offers the platform behaviour as
 * super_ methods for the delegate's defaults.
 */
public class FMSDelegatingWebViewClient extends WebViewClient {
    /**
     * Set once and used for every routed callback; a null delegate fails with NullPointerException
     * on the first callback.
     */
    private final FMSWebViewClientDelegate delegate;

    public FMSDelegatingWebViewClient(FMSWebViewClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The delegate's answer is returned unchanged: true stops the WebView from loading the
        // URL.
        return delegate.shouldOverrideUrlLoading(this, view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        delegate.onPageFinished(this, view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        delegate.onReceivedError(this, view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        delegate.onReceivedHttpError(this, view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The handler goes to the delegate unchanged, so the delegate decides whether the load
        // goes on.
        delegate.onReceivedSslError(this, view, handler, error);
    }

    // Platform behaviour, for the delegate's defaults

    public boolean super_shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This must use super and not the override above; otherwise a delegate default would call
        // back into the delegate and recurse without end.
        return super.shouldOverrideUrlLoading(view, request);
    }

    public void super_onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    public void super_onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    public void super_onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    public void super_onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }
}
