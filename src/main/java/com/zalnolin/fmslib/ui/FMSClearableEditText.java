/*
 * An edit text that shows a clear icon in its right compound-drawable slot only while it has focus
 * and non-empty text. It treats touches on that icon as a clear action and touches on the left
 * drawable as a left-button press. It registers itself through super as its own touch and focus
 * listener, and it overrides the public setters so that outside listeners are stored and called
 * after its own handling.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.R;

/**
 * An edit text with a clear button on the right and an optional left button
 */
public class FMSClearableEditText extends FMSEditText
        implements View.OnTouchListener,
                   View.OnFocusChangeListener {

    /**
     * These hold the caller's listeners, because the overridden setters keep the real listener
     * slots pointed at this view.
     */
    private View.OnFocusChangeListener focusChangeListener;
    private View.OnTouchListener touchListener;
    private Drawable clearDrawable; // the clear drawable in use
    private FMSClearableEditText.ListenerRightButtonClick listenerRight;
    private FMSClearableEditText.ListenerLeftButtonClick listenerLeft;

    /**
     * interface definition for right button listener
     */
    public interface ListenerRightButtonClick {
        void didClearText();
    }

    public interface ListenerLeftButtonClick {
        void onClick(View v);
    }

    public FMSClearableEditText(Context context) {
        super(context);
        init();
    }

    public FMSClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMSClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Set the right button listener
     */
    public void setListenerRight(FMSClearableEditText.ListenerRightButtonClick listener) {
        listenerRight = listener;
    }

    /**
     * Set the left button listener
     */
    public void setListenerLeft(FMSClearableEditText.ListenerLeftButtonClick listener) {
        listenerLeft = listener;
    }

    private void init() {

        // Get the clearDrawable so we can use it later
        clearDrawable = getCompoundDrawables()[2];
        // The drawable declared in the right slot wins; the default cancel icon is used only when
        // none is set.
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.ic_cancel_black_24dp);
        }
        // setCompoundDrawables draws with the bounds already on the drawable, so they are set once
        // here.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);

        // Listen to touch and focus events
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        // Only a focused field updates the icon, so text set while unfocused never shows it.
        super.addTextChangedListener((FMSTextChangedListener) s -> {
            if (isFocused()) {
                setClearIconVisible(isNotNullOrEmpty(getText()));
            }
        });
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener)
    {
        touchListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
    {
        focusChangeListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The right slot is non-null only while the icon is shown; the tap zone is x > width -
        // paddingRight - iconWidth, for example x > 536 for a 600 px field with 16 px padding and
        // a 48 px icon.
        if (getCompoundDrawables()[2] != null) {
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth());
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Clearing triggers the text watcher, which hides the icon again when the
                    // field has focus.
                    setText("");
                    if (listenerRight != null) listenerRight.didClearText();
                }
                // Every event inside the zone is consumed, so DOWN and MOVE do not move the
                // cursor; the action itself runs only on UP.
                return true;
            }
        }

        if (getCompoundDrawables()[0] != null) {
            // The left zone is measured from x = 0 and ignores left padding, so it spans the
            // drawable's intrinsic width from the edge.
            boolean tappedLeft = event.getX() < getCompoundDrawables()[0].getIntrinsicWidth();
            if (tappedLeft) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FMSDevice.hideVirtualKeyboard(this);
                    if (listenerLeft != null) listenerLeft.onClick(this);
                }
                return true;
            }
        }

        // Touches outside both zones go to the caller's listener, if one is set.
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Gaining focus shows the icon only if text is present, and losing focus always hides it.
        if (hasFocus) {
            setClearIconVisible(isNotNullOrEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    private boolean isNotNullOrEmpty(Editable s)
    {
        return ((s != null) && (s.length() > 0));
    }

    /**
     * Rewrites only the right slot and keeps the other three drawables as they are.
     */
    protected void setClearIconVisible(boolean visible)
    {
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                visible ? clearDrawable : null,
                getCompoundDrawables()[3]);
    }
}
