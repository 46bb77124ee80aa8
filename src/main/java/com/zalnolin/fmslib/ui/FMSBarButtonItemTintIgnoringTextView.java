package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text view inside a bar button item that keeps its own text colour when the item is tinted.
 */
public class FMSBarButtonItemTintIgnoringTextView extends FMSTextView {
    public FMSBarButtonItemTintIgnoringTextView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public FMSBarButtonItemTintIgnoringTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
