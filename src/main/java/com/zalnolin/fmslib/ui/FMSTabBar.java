/*
 * Lays out tab items in a horizontal row under a thin separator line and tracks which one is
 * selected. setItems moves each item into an internal LinearLayout and gives it a debounced click
 * listener, then rebuilds the bar's children around that row. A tap goes to the delegate when one
 * is set and otherwise selects the item directly. getItems can fall back to the children of a row
 * inflated from XML when no list was set. setSelectedItem marks exactly one known item as
 * selected.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a horizontal row of buttons
 *
 */
public class FMSTabBar extends RelativeLayout {
    /**
     * Row that holds the item views. It is created once in the constructor and re-added as a child
     * on each layoutSubviews, so it outlives repeated setItems calls.
     */
    private final LinearLayout mLinearLayout;
    /**
     * Holds the items passed to setItems or collected by getItems, in row order. It is null until
     * one of those sets it.
     */
    private ArrayList<FMSTabBarItem> mItems;
    /**
     * Changed only by setSelectedItem, and only to a member of mItems.
     */
    private FMSTabBarItem mSelectedItem;
    private FMSTabBarDelegate mDelegate;

    public FMSTabBar(Context context) {
        this(context, null);
    }

    public FMSTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSTabBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every shorter constructor chains here. The row is created but not attached until setItems
     * lays it out, so a bar inflated from XML keeps its own children until then.
     */
    public FMSTabBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mLinearLayout = new LinearLayout(context);
        setBackgroundColor(context.getResources().getColor(R.color.fmsTabBarColor));
    }

    /**
     * With null, the row is emptied and mItems is cleared, but the bar's own children are not
     * rebuilt.
     */
    public void setItems(List<FMSTabBarItem> items, boolean inOverflowMenu) {
        mLinearLayout.removeAllViews();
        if (items == null) {
            mItems = null;
        } else {
            // Copied into a new ArrayList, so later changes to the caller's list do not alter
            // mItems.
            mItems = new ArrayList<>(items);
            for (final FMSTabBarItem item : items) {
                // Pull the item out of its current parent
                ViewParent parent = item.getParent();
                // A view can have only one parent, and addView throws IllegalStateException if the
                // item is still attached elsewhere, for example to a row from an earlier setItems
                // call.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(item);
                }
                mLinearLayout.addView(item);
                // Replaces any earlier listener on the item. The listener captures item, so the
                // delegate learns which tab was tapped.
                item.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view) {
                        // A delegate may veto the selection, so it selects the item itself once
                        // it accepts it.
                        if (mDelegate != null) {
                            mDelegate.tabBarDidSelectItem(FMSTabBar.this, item);
                        } else {
                            setSelectedItem(item);
                        }
                    }
                });
            }
            // Runs once, after every item is already in the row.
            layoutSubviews();
        }
    }

    public void setItems(List<FMSTabBarItem> items) {
        setItems(items, false);
    }

    /**
     * Removes every child of the bar, including views inflated from XML, then re-adds the
     * separator and the row, so repeated calls do not stack separators.
     */
    private void layoutSubviews() {
        Context context = getContext();

        removeAllViews();

        // Thin separator line along the top edge
        View separator = new View(context);
        separator.setBackgroundColor(context.getResources().getColor(R.color.fmsSystemGrey3));

        int separatorHeight = FMSDevice.dpToPx(context, 1);
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        separator.setLayoutParams(separatorParams);
        // The separator needs an id so the row can be placed BELOW it a few lines down.
        separator.setId(R.id.fmsRootFragmentContainer);
        addView(separator);

        // getDimension returns a float in pixels, and the cast truncates it.
        int buttonHeight = (int)getResources().getDimension(R.dimen.fmsTabBarButtonHeight);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        linearLayoutParams.leftMargin = (int)getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        linearLayoutParams.rightMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        linearLayoutParams.addRule(RelativeLayout.BELOW, separator.getId());
        mLinearLayout.setLayoutParams(linearLayoutParams);
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mLinearLayout);
    }

    public ArrayList<FMSTabBarItem> getItems() {
        // If there are no items, try to collect them from the child views, in the case where the buttons were simply added from xml
        if (mItems == null) {
            ArrayList<FMSTabBarItem> items = new ArrayList<>();
            // Items set earlier are in the row below the separator; otherwise the first child is
            // a LinearLayout from xml whose children are all FMSTabBarItem.
            LinearLayout linearLayout = mLinearLayout.getParent() == this ? mLinearLayout : (LinearLayout)getChildAt(0);
            for (int i = 0, l = linearLayout.getChildCount(); i < l; i++) {
                items.add((FMSTabBarItem)linearLayout.getChildAt(i));
            }
            // If we've found items, replace mItems with real set
            if (!items.isEmpty()) {
                mItems = items;
            }
        }
        return mItems;
    }

    public FMSTabBarItem getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * mItems must already be set by setItems or getItems. An item not in it is ignored, and the
     * current selection stays.
     */
    public void setSelectedItem(FMSTabBarItem item) {
        if (mItems.contains(item)) {
            mSelectedItem = item;
            for (FMSTabBarItem tbi : mItems) {
                // Compares by identity, so only the chosen item ends up selected, which switches
                // its selected-state colours.
                tbi.setSelected(tbi == item);
            }
        }
    }

    public FMSTabBarDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(FMSTabBarDelegate delegate) {
        mDelegate = delegate;
    }

}
