/*
 * Declares the callbacks of Android's WebChromeClient as default methods. Each takes an
 * FMSDelegatingWebChromeClient as an extra first argument and passes the other arguments,
 * unchanged, to that client's matching super_ method, returning its result where the callback has
 * one. An implementation overrides only the callbacks it wants to change and inherits this
 * forwarding for the rest. Inside an override it can still call the same super_ method on the
 * passed client to keep the forwarded behavior while adding its own.
 */
package com.zalnolin.fmslib;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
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
 * Holds no state: the client to forward to comes with every call, so one implementation can serve
 * several clients.
 */
public interface FMSWebChromeClientDelegate {
    // Public methods
    default void onProgressChanged(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, int newProgress) {
        // Passes on the page's load progress, which WebView reports as a value from 0 to 100.
        delegatingWebChromeClient.super_onProgressChanged(view, newProgress);
    }

    default void onReceivedTitle(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, String title) {
        delegatingWebChromeClient.super_onReceivedTitle(view, title);
    }

    default void onReceivedIcon(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, Bitmap icon) {
        delegatingWebChromeClient.super_onReceivedIcon(view, icon);
    }

    default void onReceivedTouchIconUrl(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, String url, boolean precomposed) {
        delegatingWebChromeClient.super_onReceivedTouchIconUrl(view, url, precomposed);
    }

    default void onShowCustomView(FMSDelegatingWebChromeClient delegatingWebChromeClient, View view, WebChromeClient.CustomViewCallback callback) {
        delegatingWebChromeClient.super_onShowCustomView(view, callback);
    }

    /**
     * Two overloads mirror WebChromeClient's onShowCustomView, and this one also carries the
     * requested orientation. Each goes to its own super_ overload, so overriding one of them
     * leaves the other still forwarding.
     */
    default void onShowCustomView(FMSDelegatingWebChromeClient delegatingWebChromeClient, View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        delegatingWebChromeClient.super_onShowCustomView(view, requestedOrientation, callback);
    }

    default void onHideCustomView(FMSDelegatingWebChromeClient delegatingWebChromeClient) {
        delegatingWebChromeClient.super_onHideCustomView();
    }

    /**
     * The boolean from super_onCreateWindow is returned unchanged; in WebChromeClient, true means
     * the new WebView will be delivered through resultMsg.
     */
    default boolean onCreateWindow(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return delegatingWebChromeClient.super_onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    default void onRequestFocus(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view) {
        delegatingWebChromeClient.super_onRequestFocus(view);
    }

    default void onCloseWindow(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView window) {
        delegatingWebChromeClient.super_onCloseWindow(window);
    }

    /**
     * For this and the other JS dialog callbacks below, the boolean tells WebView whether the
     * handler has taken over the dialog and will confirm or cancel result itself; the default
     * returns whatever super_onJsAlert returns.
     */
    default boolean onJsAlert(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, String url, String message, JsResult result) {
        return delegatingWebChromeClient.super_onJsAlert(view, url, message, result);
    }

    default boolean onJsConfirm(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, String url, String message, JsResult result) {
        return delegatingWebChromeClient.super_onJsConfirm(view, url, message, result);
    }

    /**
     * The prompt variant also carries the default input text and a JsPromptResult, both forwarded
     * exactly as received.
     */
    default boolean onJsPrompt(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return delegatingWebChromeClient.super_onJsPrompt(view, url, message, defaultValue, result);
    }

    default boolean onJsBeforeUnload(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView view, String url, String message, JsResult result) {
        return delegatingWebChromeClient.super_onJsBeforeUnload(view, url, message, result);
    }

    /**
     * The QuotaUpdater is passed along, so the new quota is reported by whatever
     * super_onExceededDatabaseQuota does with it; the app-cache callback below works the same way.
     */
    default void onExceededDatabaseQuota(FMSDelegatingWebChromeClient delegatingWebChromeClient, String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        delegatingWebChromeClient.super_onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    default void onReachedMaxAppCacheSize(FMSDelegatingWebChromeClient delegatingWebChromeClient, long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        delegatingWebChromeClient.super_onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    /**
     * The Callback is handed on unchanged, so the geolocation decision rests with
     * super_onGeolocationPermissionsShowPrompt.
     */
    default void onGeolocationPermissionsShowPrompt(FMSDelegatingWebChromeClient delegatingWebChromeClient, String origin, GeolocationPermissions.Callback callback) {
        delegatingWebChromeClient.super_onGeolocationPermissionsShowPrompt(origin, callback);
    }

    default void onGeolocationPermissionsHidePrompt(FMSDelegatingWebChromeClient delegatingWebChromeClient) {
        delegatingWebChromeClient.super_onGeolocationPermissionsHidePrompt();
    }

    /**
     * Passes the PermissionRequest object through as received; the cancel callback below receives
     * requests the same way.
     */
    default void onPermissionRequest(FMSDelegatingWebChromeClient delegatingWebChromeClient, PermissionRequest request) {
        delegatingWebChromeClient.super_onPermissionRequest(request);
    }

    default void onPermissionRequestCanceled(FMSDelegatingWebChromeClient delegatingWebChromeClient, PermissionRequest request) {
        delegatingWebChromeClient.super_onPermissionRequestCanceled(request);
    }

    default boolean onJsTimeout(FMSDelegatingWebChromeClient delegatingWebChromeClient) {
        return delegatingWebChromeClient.super_onJsTimeout();
    }

    /**
     * There are two console overloads: this older one, with message, line and source id, returns
     * nothing, while the ConsoleMessage overload returns the boolean from super_onConsoleMessage
     * unchanged.
     */
    default void onConsoleMessage(FMSDelegatingWebChromeClient delegatingWebChromeClient, String message, int lineNumber, String sourceID) {
        delegatingWebChromeClient.super_onConsoleMessage(message, lineNumber, sourceID);
    }

    default boolean onConsoleMessage(FMSDelegatingWebChromeClient delegatingWebChromeClient, ConsoleMessage consoleMessage) {
        return delegatingWebChromeClient.super_onConsoleMessage(consoleMessage);
    }

    /**
     * Returns the client's result unchanged, with nothing cached here; the loading-view method
     * below does the same.
     */
    default Bitmap getDefaultVideoPoster(FMSDelegatingWebChromeClient delegatingWebChromeClient) {
        return delegatingWebChromeClient.super_getDefaultVideoPoster();
    }

    default View getVideoLoadingProgressView(FMSDelegatingWebChromeClient delegatingWebChromeClient) {
        return delegatingWebChromeClient.super_getVideoLoadingProgressView();
    }

    /**
     * The callback is handed on unchanged; this method never invokes it itself.
     */
    default void getVisitedHistory(FMSDelegatingWebChromeClient delegatingWebChromeClient, ValueCallback<String[]> callback) {
        delegatingWebChromeClient.super_getVisitedHistory(callback);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    default boolean onShowFileChooser(FMSDelegatingWebChromeClient delegatingWebChromeClient, WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return delegatingWebChromeClient.super_onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

}
