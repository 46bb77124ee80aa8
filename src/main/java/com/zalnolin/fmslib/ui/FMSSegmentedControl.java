/*
 * Segments are the control's child text views, while the selected position is tracked separately
 * as an index. insertSegment shifts that index when a segment lands at or before it, so the same
 * segment stays selected. updateSegments recolours every child after each change, giving the
 * selected one swapped colours. Only a user's tap on a different segment calls the listener.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;

/**
 * A row of segments of which one is selected. A tap on another segment selects it and tells the
 * listener; selecting from code does not.
 */
public class FMSSegmentedControl extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(FMSSegmentedControl control);
    }

    public static final int NO_SEGMENT = -1;

    /**
     * The methods here keep this as NO_SEGMENT or the index of a child.
     */
    private int selectedSegmentIndex = NO_SEGMENT;
    private OnValueChangedListener onValueChangedListener;

    public FMSSegmentedControl(Context context) {
        this(context, null);
    }

    public FMSSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable border = new GradientDrawable();
        // The outline is a 1dp border in the tint colour with 4dp rounded corners.
        border.setStroke(FMSDevice.dpToPx(context, 1), ContextCompat.getColor(context, R.color.fmsTintColor));
        border.setCornerRadius(FMSDevice.dpToPx(context, 4));
        setBackground(border);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    /**
     * Inserts a segment before the given index; an index past the end appends it.
     */
    public void insertSegment(String title, int index) {
        Context context = getContext();
        FMSTextView segment = new FMSTextView(context);
        segment.setText(title);
        segment.setGravity(Gravity.CENTER);
        segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int padding = FMSDevice.dpToPx(context, 6);
        segment.setPadding(padding, padding, padding, padding);
        segment.setOnClickListener(v -> {
            // The position is looked up at tap time, since later inserts can move this segment.
            int index1 = indexOfChild(v);
            // A tap on the segment already selected does nothing and does not call the listener.
            if (index1 != selectedSegmentIndex) {
                setSelectedSegmentIndex(index1);
                if (onValueChangedListener != null) {
                    onValueChangedListener.onValueChanged(this);
                }
            }
        });
        // Out-of-range indices are clamped; with 3 segments, index 7 appends at 3 and index -2
        // inserts at 0.
        int position = Math.max(0, Math.min(index, getChildCount()));
        // Zero width with weight 1 makes all segments share the width equally.
        addView(segment, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // With segment 1 selected, inserting at 0 or 1 moves the selection to 2 so the same
        // segment stays selected; NO_SEGMENT never moves, since position is at least 0.
        if (selectedSegmentIndex >= position) {
            selectedSegmentIndex++;
        }
        updateSegments();
    }

    public void removeAllSegments() {
        removeAllViews();
        selectedSegmentIndex = NO_SEGMENT;
    }

    public int getSelectedSegmentIndex() {
        return selectedSegmentIndex;
    }

    public void setSelectedSegmentIndex(int index) {
        // An index outside the segments clears the selection; with 3 segments, 5 gives NO_SEGMENT.
        selectedSegmentIndex = (index >= 0 && index < getChildCount()) ? index : NO_SEGMENT;
        updateSegments();
    }

    private void updateSegments() {
        int tint = ContextCompat.getColor(getContext(), R.color.fmsTintColor);
        int background = ContextCompat.getColor(getContext(), R.color.fmsBarColor);
        for (int i = 0; i < getChildCount(); i++) {
            // Assumes every child is a TextView, as insertSegment adds them.
            TextView segment = (TextView) getChildAt(i);
            boolean selected = (i == selectedSegmentIndex);
            segment.setSelected(selected);
            // The selected segment swaps colours, tint behind bar-coloured text, while the others
            // show tint text on the bar colour.
            segment.setBackgroundColor(selected ? tint : background);
            segment.setTextColor(selected ? background : tint);
        }
    }
}
