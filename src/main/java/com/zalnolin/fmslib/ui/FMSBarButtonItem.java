/*
 * Bar button that centers a single subview (a given view, a text label or a tinted image) and
 * takes the full height of the bar while wrapping its width. A static default tint is read from
 * app resources when the class loads, and each item copies it as its requested tint. setEnabled
 * reapplies that tint, at half alpha while disabled, and setTintColor walks the subview by type to
 * color images, text, badges and nested groups. Every constructor chains to the three-argument
 * one, which sets the item's own layout params; the other constructors then add their subview and
 * call layoutView to center it.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;

public class FMSBarButtonItem extends FMSBarItem {

    /**
     * Read in a static initializer, so the application instance must exist before this class is
     * first used; changing it later affects only items created afterwards.
     */
    public static int tintColor = ContextCompat.getColor(FMSApplication.getInstance(), R.color.fmsTintColor);
    private final Context context;
    /**
     * Kept so that setEnabled and setDrawable can reapply the last tint chosen for this item.
     */
    private int requestedTintColor;
    /**
     * The view that tinting and content descriptions target; it stays null for items built from a
     * context or attributes alone, so both do nothing for those items.
     */
    private View subView;

    public FMSBarButtonItem(Context context)
    {
        this(context, (AttributeSet) null);
    }

    public FMSBarButtonItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FMSBarButtonItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.requestedTintColor = tintColor;

        // Full height with wrapping width lets buttons line up across the bar at their natural
        // widths.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);

        // Position the existing subview properly.

        if (getChildCount() == 1) {
            // Covers an item that already has one child; an inflated item gets its child only
            // after this constructor, so onFinishInflate centers that one.
            layoutView();
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        if (getChildCount() == 1) {
            layoutView();
        }
    }

    public FMSBarButtonItem(Context context, View view)
    {
        this(context);

        // A view can have only one parent, so it is detached first; otherwise addView would throw
        // IllegalStateException.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(view);
        }
        addView(view);
        subView = view;

        // Position the view properly

        layoutView();
    }

    public FMSBarButtonItem(Context context, String label,
                            FMSDebouncingOnClickListener clickListener)
    {
        this(context);

        FMSTextView text = new FMSTextView(context);
        addView(text);
        subView = text;

        // Position the view properly

        layoutView();

        // The label starts in the static tint; setEnabled(true) below then reapplies the requested
        // tint, which this constructor also took from the static tint.
        text.setText(label);
        text.setTextColor(tintColor);
        setOnClickListener(clickListener);
        setEnabled(true);

        // getLayoutParams is typed as ViewGroup.LayoutParams, so this overload copies only width
        // and height and drops layoutView's CENTER_IN_PARENT rule; the label is therefore only
        // centered vertically, with the toolbar margin on each side.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(text.getLayoutParams());
        params.leftMargin =
                (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        params.rightMargin = params.leftMargin;
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        text.setLayoutParams(params);
    }

    public FMSBarButtonItem(Context context, android.graphics.drawable.Drawable drawable,
                            FMSDebouncingOnClickListener clickListener)
    {
        this(context);
        setDrawable(drawable);
        setOnClickListener(clickListener);
        setEnabled(true);
    }

    /**
     * Every change of enabled state reapplies the tint, so a disabled item turns to half alpha and
     * an enabled one returns to full alpha.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setTintColor(requestedTintColor);
    }

    /**
     * The filler gets weight 1 with width 0 in LinearLayout params, so it takes whatever width the
     * other items leave; its height of 40 is in pixels, because no dp conversion is done.
     */
    public static FMSBarButtonItem newFlexibleSpaceItem(Context context)
    {
        View fillerView = new View(context);
        FMSBarButtonItem item = new FMSBarButtonItem(context, fillerView);

        // Tell this view that its size can grow.

        LinearLayout.LayoutParams params
                = new LinearLayout.LayoutParams(0, 40, 1f);
        item.setLayoutParams(params);

        return item;
    }

    private void setTintColor(int color, View view)
    {
        int tint = color;
        // The half-alpha color is used for images and text, while badges receive the requested
        // color unchanged.
        if (!this.isEnabled()) {
            tint = FMSUtils.colorWithHalfAlpha(tint);
        }
        if (view instanceof ImageView) {
            ImageView iv = (ImageView)view;
            iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        } else if (view instanceof FMSBadge) {
            FMSBadge badge = (FMSBadge)view;
            if (badge.shouldTint) {
                badge.setTextColor(color);
            }
        } else if (view instanceof FMSBarButtonItemTintIgnoringTextView) {
            // ignore
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(tint);
        } else if (view instanceof ViewGroup) {
            // Recurses into each child, so images and text nested in a group get the same tint as
            // a direct subview.
            ViewGroup badges = (ViewGroup)view;
            for (int i = 0; i < badges.getChildCount(); i++) {
                setTintColor(color, badges.getChildAt(i));
            }
        } else if (view != null) {
            // An item made with only a context, or inflated, has no subview to tint.
            FMSLog.v("Attempt was made to set the color of a FMSBarButtonItem " +
                    "with a subView of type " + view.getClass().getCanonicalName());
        }
    }

    public void setTintColor(int color)
    {
        requestedTintColor = color;
        setTintColor(color, subView);
    }

    public void setDrawable(android.graphics.drawable.Drawable d)
    {
        // Removes any earlier subview, so a repeated call replaces the image instead of stacking a
        // second one.
        removeAllViews();

        android.widget.ImageView imageView = new android.widget.ImageView(context);
        addView(imageView);
        subView = imageView;

        // Position the view properly

        layoutView();

        imageView.setImageDrawable(d);
        // The tint is applied at full alpha even on a disabled item; the half-alpha tint comes
        // only from a later setEnabled or setTintColor.
        imageView.setColorFilter(requestedTintColor, PorterDuff.Mode.SRC_IN);

        // Copied as RelativeLayout params, so the centering rule from layoutView is kept.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) imageView.getLayoutParams());
        // The same toolbar margin is set on all four sides, which insets the icon from the edges
        // of the bar.
        params.leftMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        params.rightMargin = params.leftMargin;
        params.topMargin = (int)getResources().getDimension(R.dimen.fmsToolbarButtonMargin);
        params.bottomMargin = params.topMargin;
        imageView.setLayoutParams(params);
    }

    public void setContentDescription(String contentDescription)
    {
        if (subView != null) {
            subView.setContentDescription(contentDescription);
        }
    }

    /**
     * Centers the first child with wrapped size and does nothing when there is no child.
     */
    private void layoutView()
    {
        View view = getChildAt(0);
        if (view != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(params);
        }
    }
}
