package com.zalnolin.fmslib;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener for a TextView that reports taps on its compound drawables. The position given to
 * onDrawableClick is the index in getCompoundDrawables(): 0 left, 1 top, 2 right, 3 bottom. The
 * fuzz, in pixels, widens each drawable's tappable area.
 */
public abstract class FMSCompoundDrawableClickListener implements View.OnTouchListener {
    public static final int DRAWABLE_LEFT = 0;
    public static final int DRAWABLE_TOP = 1;
    public static final int DRAWABLE_RIGHT = 2;
    public static final int DRAWABLE_BOTTOM = 3;

    private final int fuzz;

    public FMSCompoundDrawableClickListener(int fuzz) {
        this.fuzz = fuzz;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on other views are not consumed.
        if (!(v instanceof TextView)) {
            return false;
        }
        TextView textView = (TextView) v;
        Drawable[] drawables = textView.getCompoundDrawables();
        // The coordinates are relative to the view, as are the areas.
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Checked left, top, right, bottom. Where widened areas overlap, the earlier drawable
        // wins.
        for (int position = 0; position < drawables.length; position++) {
            Drawable drawable = drawables[position];
            if (drawable == null) {
                continue;
            }
            if (drawableArea(textView, drawable, position).contains(x, y)) {
                // The tap is consumed from down to up; the click is reported once, on up.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onDrawableClick(v, position);
                }
                // Every action inside an area is consumed, so the TextView does not also react to
                // it.
                return true;
            }
        }
        // Touches outside every drawable are left to the TextView.
        return false;
    }

    /**
     * The drawable's area in the view's coordinates, widened by the fuzz on every side.
     */
    private Rect drawableArea(TextView view, Drawable drawable, int position) {
        // Only the drawable's size is used; its position is worked out from the padding.
        Rect bounds = drawable.getBounds();
        int width = view.getWidth();
        int height = view.getHeight();
        Rect area = new Rect();
        switch (position) {
            case DRAWABLE_LEFT:
                // For example, with padding 16, width 24 and fuzz 8, taps with x from 8 to 48
                // count.
                area.set(view.getPaddingLeft(), 0, view.getPaddingLeft() + bounds.width(), height);
                break;
            case DRAWABLE_TOP:
                area.set(0, view.getPaddingTop(), width, view.getPaddingTop() + bounds.height());
                break;
            case DRAWABLE_RIGHT:
                area.set(width - view.getPaddingRight() - bounds.width(), 0, width - view.getPaddingRight(), height);
                break;
            // Reached for position 3, the bottom drawable.
            default:
                area.set(0, height - view.getPaddingBottom() - bounds.height(), width, height - view.getPaddingBottom());
                break;
        }
        // A negative inset grows the rectangle by the fuzz on each side.
        area.inset(-fuzz, -fuzz);
        return area;
    }

    protected abstract void onDrawableClick(View v, int drawablePosition);
}
