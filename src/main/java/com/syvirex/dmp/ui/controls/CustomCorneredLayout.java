/*
 * Vertical LinearLayout that inflates controls_roundbg_options and treats its first child as a
 * title TextView. It paints a rounded, stroked state-list background and matching text colours
 * from the Options attributes. setEnable flips the isEnable flag and rebuilds both, which swaps
 * the roles of the usual and pressed colours.
 */
package com.syvirex.dmp.ui.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirex.dmp.R;

public class CustomCorneredLayout extends LinearLayout {

	private TextView mTitleText;
	private int valueUsualColor;
	private int valuePressedColor;
	private int valueLeftCorners = 0;
	private int valueRightCorners = 0;
	private boolean isEnable = true;

	public CustomCorneredLayout(final Context context) {
		this(context, null);
	}

	public CustomCorneredLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			TypedArray a;

			a = context.obtainStyledAttributes(attrs, R.styleable.Options, 0, 0);
			a.getString(R.styleable.Options_label);

			valueUsualColor = a.getColor(R.styleable.Options_usualColor, Color.WHITE);
			valuePressedColor = a.getColor(R.styleable.Options_pressedColor, valueUsualColor);
			// The corner values are integers used as pixel radii. The left value rounds the
			// top-left and bottom-left corners, and the right value rounds the top-right and
			// bottom-right corners.
			valueLeftCorners = a.getInteger(R.styleable.Options_leftCorners, 0);
			valueRightCorners = a.getInteger(R.styleable.Options_rightCorners, 0);
			String titleText = a.getString(R.styleable.Options_label);
			isEnable = a.getBoolean(R.styleable.Options_enable, true);

			a.recycle();

			setOrientation(LinearLayout.VERTICAL);

			LayoutInflater.from(context).inflate(R.layout.controls_roundbg_options, this, true);

			// This relies on the inflated layout putting a TextView first among this view's
			// children.
			mTitleText = (TextView)getChildAt(0);
			mTitleText.setText(titleText);
			// A missing or empty label hides the title entirely.
			if (titleText == null || titleText.length() == 0) {
				mTitleText.setVisibility(View.GONE);
			}
			setBackgroundColors();
		}

	}

	public boolean isEnable() {
		return isEnable;
	}

	/**
	 * Only the colours are rebuilt; the view's own enabled state is not changed, so the disabled
	 * rows of the state lists follow setEnabled, not this flag.
	 */
	public void setEnable(boolean enabled) {
		this.isEnable = enabled;
		setBackgroundColors();
	}

    private void setBackgroundColors() {
        super.setBackground(getDrawableForBackground());
		mTitleText.setTextColor(setDrawableForTextView());
    }

    @SuppressWarnings("deprecation")
	private ColorStateList setDrawableForTextView() {

        final int[][] states = new int[][] {
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {android.R.attr.state_focused}, // focused
                new int[] {android.R.attr.state_pressed}, // pressed
                new int[] {-android.R.attr.state_pressed}, // un-pressed
                StateSet.WILD_CARD

        };

        final int[] colors;
        // When isEnable is false, the pairing is reversed: pressed-like states get the pressed
        // colour and the rest get the usual colour.
        if(!isEnable) {
         colors = new int[] {
                 valuePressedColor,
                 valuePressedColor,
                 valuePressedColor,
                 valueUsualColor,
                 valueUsualColor


         };
        } else {
         colors = new int[] {
                 valueUsualColor,
                 valueUsualColor,
                 valueUsualColor,
                 valuePressedColor,
                 valuePressedColor,
         };
        }

        return new ColorStateList(states, colors);
    }

    private StateListDrawable getDrawableForBackground() {

        GradientDrawable prs = new GradientDrawable();
        // The radii are four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. For example, leftCorners 10 and rightCorners 0 round only the left side.
        prs.setCornerRadii(new float[] {
        											valueLeftCorners,
                              valueLeftCorners,
        											valueRightCorners,
                              valueRightCorners,
        											valueRightCorners,
                              valueRightCorners,
        											valueLeftCorners,
                              valueLeftCorners
        							});
	    // Both drawables get a 2px stroke in the usual colour; only their fill colours differ.
	    prs.setStroke(2, valueUsualColor);
	    // When isEnable is true, the pressed drawable is filled with the pressed colour and the
	    // idle one with the usual colour; when it is false, the two fills are swapped.
	    if(!isEnable) {
	        prs.setColor(valueUsualColor);
	    }
	    else {
	        prs.setColor(valuePressedColor);
	    }

	    GradientDrawable gdNotPressed = new GradientDrawable();
	    gdNotPressed.setCornerRadii(new float[] {
	    											valueLeftCorners,
                                   valueLeftCorners,
	    											valueRightCorners,
                                   valueRightCorners,
	    											valueRightCorners,
                                   valueRightCorners,
	    											valueLeftCorners,
                                   valueLeftCorners
	    							});
	    gdNotPressed.setStroke(2, valueUsualColor);
	    if(!isEnable) {
	        gdNotPressed.setColor(valuePressedColor);
	    }
	    else {
	        gdNotPressed.setColor(valueUsualColor);
	    }

	    final StateListDrawable sld = new StateListDrawable();
	    // The first matching state wins. Pressed, focused and disabled all show the pressed
	    // drawable, and any other state that is not pressed shows the idle drawable.
	    sld.addState(new int [] {android.R.attr.state_pressed}
	            , prs);
	    sld.addState(new int [] {android.R.attr.state_focused}
	            , prs);
	    sld.addState(new int [] {-android.R.attr.state_enabled}
	            , prs);
	    sld.addState(new int [] {-android.R.attr.state_pressed}
	    		, gdNotPressed);

	    return sld;
    }

}
