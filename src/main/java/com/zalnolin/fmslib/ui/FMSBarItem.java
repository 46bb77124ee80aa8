package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * An item of a navigation bar, toolbar or tab bar: a view that lays out its content itself and
 * carries a title.
 */
public class FMSBarItem extends RelativeLayout {
    private String title;

    /**
     * The only constructor, so subclasses must pass a style attribute, 0 for none.
     */
    public FMSBarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
