package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A small text badge inside a bar button item. When shouldTint is set, the item's tint colours
 * its text.
 */
public class FMSBadge extends AppCompatTextView {
    /**
     * True by default; false keeps the badge's own text colour on a tinted item.
     */
    public boolean shouldTint = true;

    public FMSBadge(Context context) {
        this(context, null);
    }

    public FMSBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
