/*
 * Text view whose text colour switches between a usual and a pressed colour, both read from the
 * Options styleable attributes. Which colour goes with which state depends on whether the view is
 * enabled at construction.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class ButtonTextView extends FMSTextView {

    private int valueUsualColor;
    private int valuePressedColor;

    public ButtonTextView(final Context context) {
        this(context, null);
    }

    public ButtonTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            TypedArray a;

            a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);

            // The usual colour defaults to white, and the pressed colour defaults to the usual
            // one, so without a pressedColor attribute the text has a single colour.
            valueUsualColor = a.getColor(R.styleable.Options_usualColor, Color.WHITE);
            valuePressedColor = a.getColor(R.styleable.Options_pressedColor, valueUsualColor);

            a.recycle();

            setBackgroundColors();
        }
    }

    private void setBackgroundColors() {
        super.setTextColor(setDrawableForTextView());
    }

    private ColorStateList setDrawableForTextView() {

        // ColorStateList takes the first row that matches, so the order matters: disabled beats
        // focused, focused beats pressed, and the wildcard catches the rest. For example, an
        // enabled, pressed view matches the third row.
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{-android.R.attr.state_pressed}, // un-pressed
                StateSet.WILD_CARD
        };

        final int[] colors;
        // The enabled state is checked only here, during construction; the mapping is not rebuilt
        // when the view is enabled or disabled later.
        if (isEnabled()) {
            colors = new int[]{
                    valuePressedColor,
                    valuePressedColor,
                    valuePressedColor,
                    valueUsualColor,
                    valueUsualColor
            };
        } else {
            colors = new int[]{
                    valueUsualColor,
                    valueUsualColor,
                    valueUsualColor,
                    valuePressedColor,
                    valuePressedColor
            };
        }

        return new ColorStateList(states, colors);
    }

}
