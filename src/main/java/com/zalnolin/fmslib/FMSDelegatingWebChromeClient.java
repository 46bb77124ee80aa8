/*
 * Routes each overridden WebView chrome callback through one delegate. Each override forwards its
 * arguments unchanged, with this client in front, and hands the delegate's return value straight
 * back to the WebView. The delegate receives the client so that, for a callback it does not handle
 * itself, it can call the matching super_ method. That method runs WebChromeClient's own
 * implementation and skips the forwarding override. The delegate is set once at construction and
 * is the only state, so one client serves one delegate for its whole life.
 */
package com.zalnolin.fmslib;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * A WebChromeClient that hands each callback to its delegate, and offers the platform behaviour
 * as super_ methods for the delegate's defaults.
 */
@SuppressWarnings("deprecation")
public class FMSDelegatingWebChromeClient extends WebChromeClient {
    /**
     * Must be non-null: every override dereferences it without a check.
     */
    private final FMSWebChromeClientDelegate delegate;

    public FMSDelegatingWebChromeClient(FMSWebChromeClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The client is passed first so the delegate can reach the super_ methods below and fall
        // back to the platform behaviour one callback at a time.
        delegate.onProgressChanged(this, view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        delegate.onReceivedTitle(this, view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        delegate.onReceivedIcon(this, view, icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        delegate.onReceivedTouchIconUrl(this, view, url, precomposed);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        delegate.onShowCustomView(this, view, callback);
    }

    /**
     * This overload is forwarded separately from the two-argument one, so the delegate can tell
     * which of the two the WebView used.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        delegate.onShowCustomView(this, view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        delegate.onHideCustomView(this);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The delegate's answer decides whether a window opens. With true, the delegate takes on
        // resultMsg and must put the new WebView into its transport and send it. With false, no
        // window is made.
        return delegate.onCreateWindow(this, view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(WebView view) {
        delegate.onRequestFocus(this, view);
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.onCloseWindow(this, window);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // For this callback, as for onJsConfirm, onJsPrompt and onJsBeforeUnload, returning true
        // means the delegate handles the dialog itself. It must then call confirm or cancel on the
        // result, or the page's script stays blocked. Returning false lets the WebView handle it.
        return delegate.onJsAlert(this, view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return delegate.onJsConfirm(this, view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegate.onJsPrompt(this, view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return delegate.onJsBeforeUnload(this, view, url, message, result);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        delegate.onExceededDatabaseQuota(this, url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        delegate.onReachedMaxAppCacheSize(this, requiredStorage, quota, quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        delegate.onGeolocationPermissionsShowPrompt(this, origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        delegate.onGeolocationPermissionsHidePrompt(this);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        delegate.onPermissionRequest(this, request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        delegate.onPermissionRequestCanceled(this, request);
    }

    @Override
    public boolean onJsTimeout() {
        return delegate.onJsTimeout(this);
    }

    /**
     * The deprecated three-argument overload is still forwarded; the class-wide deprecation
     * suppression covers it and the other outdated callbacks.
     */
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        delegate.onConsoleMessage(this, message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled by the delegate.
        return delegate.onConsoleMessage(this, consoleMessage);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return delegate.getDefaultVideoPoster(this);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return delegate.getVideoLoadingProgressView(this);
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        delegate.getVisitedHistory(this, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true commits the delegate to calling filePathCallback once, with null to
        // cancel; returning false hands the request back to the WebView.
        return delegate.onShowFileChooser(this, webView, filePathCallback, fileChooserParams);
    }

    // Platform behaviour, for the delegate's defaults

    public void super_onProgressChanged(WebView view, int newProgress) {
        // super here binds to WebChromeClient, so the delegate's fallback skips the forwarding
        // override. If the delegate called onProgressChanged on the client instead, that would
        // call the delegate again, without end.
        super.onProgressChanged(view, newProgress);
    }

    public void super_onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    public void super_onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    public void super_onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
    }

    public void super_onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
    }

    public void super_onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    public void super_onHideCustomView() {
        super.onHideCustomView();
    }

    public boolean super_onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The platform default returns false, so no new window opens and resultMsg is left unsent.
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    public void super_onRequestFocus(WebView view) {
        super.onRequestFocus(view);
    }

    public void super_onCloseWindow(WebView window) {
        super.onCloseWindow(window);
    }

    public boolean super_onJsAlert(WebView view, String url, String message, JsResult result) {
        // The platform default returns false, leaving the dialog to the WebView.
        return super.onJsAlert(view, url, message, result);
    }

    public boolean super_onJsConfirm(WebView view, String url, String message, JsResult result) {
        return super.onJsConfirm(view, url, message, result);
    }

    public boolean super_onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    public boolean super_onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    public void super_onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    /**
     * The platform callback is gone from current SDKs; as its default did, the quota is left
     * unchanged.
     */
    public void super_onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        quotaUpdater.updateQuota(quota);
    }

    public void super_onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    public void super_onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    public void super_onPermissionRequest(PermissionRequest request) {
        // The platform default denies the request.
        super.onPermissionRequest(request);
    }

    public void super_onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }

    public boolean super_onJsTimeout() {
        return super.onJsTimeout();
    }

    public void super_onConsoleMessage(String message, int lineNumber, String sourceID) {
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    public boolean super_onConsoleMessage(ConsoleMessage consoleMessage) {
        // The platform default of this overload passes the message on to the three-argument
        // overload. That overload is overridden here, so the message also reaches the delegate's
        // three-argument method.
        return super.onConsoleMessage(consoleMessage);
    }

    public Bitmap super_getDefaultVideoPoster() {
        // The platform default returns null, as does the default of the loading-progress view
        // below.
        return super.getDefaultVideoPoster();
    }

    public View super_getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }

    public void super_getVisitedHistory(ValueCallback<String[]> callback) {
        super.getVisitedHistory(callback);
    }

    public boolean super_onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The platform default returns false and does not call filePathCallback.
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
}
