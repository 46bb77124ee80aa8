/*
 * A bar item that takes an equal share of the tab bar row's width. Its children are positioned
 * with RelativeLayout rules. An item with a single child, built in code or inflated from XML,
 * centres that child. The title-and-icon constructor places an icon at the top and a small title
 * at the bottom, and tints both from one colour list keyed on the selected state, so
 * FMSTabBar.setSelectedItem recolours them.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.R;

/**
 * A subclass of FMSBarItem that knows how to render itself for a tab bar
 */
public class FMSTabBarItem extends FMSBarItem {
    /**
     * Kept so views built later, such as the icon in the title constructor, can use it.
     */
    private final Context mContext;
    private ImageView mImageView;
    private FMSTextView mTitleView;

    public FMSTabBarItem (Context context) {
        this(context, null);
    }

    public FMSTabBarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSTabBarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        // Share the tab bar's width evenly with the other items
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        setLayoutParams(params);
        // If this item has a single child, just center that view; an inflated item gets its
        // children only after this constructor, so onFinishInflate does it for them.
        if (getChildCount() == 1) layoutView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() == 1) layoutView();
    }

    private void layoutView() {
        View view = getChildAt(0);
        if (view != null) {
            // Replaces the child's own layout params with wrap-content params centred in this
            // item.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // The title view only exists for items built with a title and icon
        if (mTitleView != null) mTitleView.setText(title);
    }

    /**
     * Chains to this(context) first. The base constructor runs with no children, so it skips
     * layoutView.
     */
    public FMSTabBarItem(Context context, String title, Drawable icon) {
        this(context);

        int selectedColor = getResources().getColor(R.color.fmsTabBarItemSelectedColor);
        int unselectedColor = getResources().getColor(R.color.fmsTabBarItemColor);
        // A state list uses the first entry that matches, so selected maps to selectedColor and
        // every other state maps to unselectedColor.
        int[][] states = new int[][]{
                new int[]{ android.R.attr.state_selected},
                new int[]{-android.R.attr.state_selected}
        };
        int[] colors = new int[]{selectedColor, unselectedColor};
        ColorStateList csl = new ColorStateList(states, colors);

        mTitleView = new FMSTextView(context);
        addView(mTitleView);
        // Sized in dp rather than sp, so the user's font-size setting does not change it.
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        mImageView = new ImageView(mContext);
        addView(mImageView);
        mImageView.setImageDrawable(icon);
        mImageView.setImageTintList(csl);
        // Builds on the params that addView gave the image, then adds margins and top-centre
        // rules.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(mImageView.getLayoutParams());
        imageParams.leftMargin = (int)getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        imageParams.rightMargin = (int)getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        imageParams.topMargin = (int)getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mImageView.setLayoutParams(imageParams);

        // Called once mTitleView exists, so the override also puts the text into the view.
        setTitle(title);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(mTitleView.getLayoutParams());
        titleParams.leftMargin = (int)getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        titleParams.rightMargin = (int)getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        titleParams.bottomMargin = (int)getResources().getDimension(R.dimen.fmsTabBarButtonMargin);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mTitleView.setLayoutParams(titleParams);
        mTitleView.setTextColor(csl);

        setEnabled(true);
    }

}
