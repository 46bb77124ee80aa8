package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

/**
 * The bar at the bottom of a screen: a row of bar button items, left to right.
 */
public class FMSToolbar extends LinearLayout {
    private ArrayList<FMSBarButtonItem> items = new ArrayList<>();

    public FMSToolbar(Context context) {
        this(context, null);
    }

    public FMSToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.fmsBarColor));
    }

    /**
     * The live list: changes to it reach the screen only on the next setItems.
     */
    public ArrayList<FMSBarButtonItem> getItems() {
        return items;
    }

    /**
     * Null clears the toolbar.
     */
    public void setItems(ArrayList<FMSBarButtonItem> items) {
        // The given list is kept, not copied, so later changes to it show in getItems but not on
        // screen until setItems is called again.
        this.items = (items != null) ? items : new ArrayList<>();
        removeAllViews();
        for (FMSBarButtonItem item : this.items) {
            // An item moves here from any bar that showed it before.
            ViewParent parent = item.getParent();
            // addView throws for a view that already has a parent.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(item);
            }
            addView(item);
        }
    }
}
