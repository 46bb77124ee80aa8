/*
 * Key-section row view that holds a text view found by id in init() and an anchor string the
 * caller sets; getTextView returns null until init has run.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMPDocumentKeySectionsListItem extends RelativeLayout {

    private FMSTextView textView;

    public DMPDocumentKeySectionsListItem(final Context context) {
        this(context, null);
    }

    public DMPDocumentKeySectionsListItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DMPDocumentKeySectionsListItem(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The view never sets this itself; it stays null until setAnchor is called.
     */
    private String anchor;

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public FMSTextView getTextView() {
        return textView;
    }

    public void init() {
        textView = findViewById(R.id.textView);
    }
}
