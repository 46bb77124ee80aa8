/*
 * The left and right item rows are pinned to the start and end edges, so they swap sides in
 * right-to-left layouts. The title text and any custom title view use the same centred params,
 * which refer to the rows' generated ids to stay between them. At most one of the two titles shows
 * at a time, because the text view is hidden whenever a custom view is in place. Items and custom
 * views are taken from any earlier parent before they are added here.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.R;

import java.util.List;

/**
 * The bar at the top of a screen: bar button items at the left and right ends and, between them,
 * a centred title or a custom title view.
 */
public class FMSNavigationBar extends RelativeLayout {
    /**
     * Both rows get generated ids so the centred params can refer to them.
     */
    private final LinearLayout leftItemsLayout;
    private final LinearLayout rightItemsLayout;
    private final FMSTextView titleView;
    /**
     * Null while the title text is shown.
     */
    private View customTitleView;

    public FMSNavigationBar(Context context) {
        this(context, null);
    }

    public FMSNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(ContextCompat.getColor(context, R.color.fmsBarColor));

        leftItemsLayout = new LinearLayout(context);
        leftItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftItemsLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        addView(leftItemsLayout, leftParams);

        rightItemsLayout = new LinearLayout(context);
        rightItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        rightItemsLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        addView(rightItemsLayout, rightParams);

        titleView = new FMSTextView(context);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.fmsTextColor));
        // The title is 17sp bold on a single line, cut with an ellipsis when it is wider than the
        // gap between the rows.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Added after both rows, whose ids are already set, so the centre rules can refer to them.
        addView(titleView, centreParams());
    }

    /**
     * Centred, and kept clear of the items at both ends.
     */
    private RelativeLayout.LayoutParams centreParams() {
        // A fresh params object is made for each call, since each child needs its own.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.END_OF, leftItemsLayout.getId());
        params.addRule(RelativeLayout.START_OF, rightItemsLayout.getId());
        return params;
    }

    /**
     * Shows the title text, in place of any custom title view.
     */
    public void setTitle(String title) {
        // Dropping the custom view lets the text take back the centre.
        if (customTitleView != null) {
            removeView(customTitleView);
            customTitleView = null;
        }
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the view in place of the title text.
     */
    public void setCustomTitleView(View view) {
        // The earlier custom view is removed before the new one takes its place; passing the same
        // view again just re-adds it.
        if (customTitleView != null) {
            removeView(customTitleView);
        }
        customTitleView = view;
        // addView throws for a child that already has a parent, so the view is first taken from
        // wherever it was.
        detach(view);
        // GONE rather than INVISIBLE, so the hidden text takes no space beside the custom view.
        titleView.setVisibility(View.GONE);
        addView(view, centreParams());
    }

    public void setLeftItems(List<FMSBarButtonItem> items) {
        setItems(leftItemsLayout, items);
    }

    public void setRightItems(List<FMSBarButtonItem> items) {
        setItems(rightItemsLayout, items);
    }

    private static void setItems(LinearLayout layout, List<FMSBarButtonItem> items) {
        // Each call replaces the whole side; a null or empty list leaves it empty.
        layout.removeAllViews();
        if (items != null) {
            for (FMSBarButtonItem item : items) {
                // An item moves here from any bar that showed it before.
                detach(item);
                layout.addView(item);
            }
        }
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        // A view without a parent group is left as it is.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
