/*
 * Adds no behaviour of its own; both constructors pass straight to AppCompatButton, and layout
 * inflation uses the AttributeSet one.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The library's button, for layouts.
 */
public class FMSButton extends AppCompatButton {
    public FMSButton(Context context) {
        super(context);
    }

    public FMSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
