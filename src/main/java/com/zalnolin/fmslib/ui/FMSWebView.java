/*
 * Adds no behaviour of its own; both constructors pass straight to WebView, and layout inflation
 * uses the AttributeSet one.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The library's web view, for layouts.
 */
public class FMSWebView extends WebView {
    public FMSWebView(Context context) {
        super(context);
    }

    public FMSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
