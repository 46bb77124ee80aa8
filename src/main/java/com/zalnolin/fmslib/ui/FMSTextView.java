/*
 * A text view that keeps its content description in step with its text. setText copies the new
 * text into the description whenever the description is unset or still equals the current text, so
 * a description set to something else is left alone. Only the NORMAL buffer type updates the
 * description; other types are logged and skipped. Building it with a context that is not a
 * ContextThemeWrapper prints a stack trace but still completes.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalnolin.fmslib.FMSLog;

/**
 * A subclass of TextView that automatically sets and updates content descriptions based on its text. This is only
 * suitable for use in custom UI elements that set their own content descriptions!
 */
public class FMSTextView extends AppCompatTextView {
    public FMSTextView(Context context) {
        this(context, null);
    }

    public FMSTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (!(context instanceof ContextThemeWrapper)) {
            // Nothing reaches the caller; the exception exists only for its printed stack trace.
            try {
                throw new Exception("FMSTextView initialized with something other than an Activity or ContextThemeWrapper. This is probably a bug.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setText(CharSequence text, BufferType type) {
        if (type == BufferType.NORMAL) {
            // Read before super.setText replaces the text, since the description is compared with
            // the old text.
            CharSequence currentText = getText();
            CharSequence contentDescription = getContentDescription();
            // For example, with text and description both "Home", setText("Inbox") sets the
            // description to "Inbox". A description of "Home tab" would stay as it is.
            boolean areEqual = (contentDescription == null || (currentText != null && contentDescription.toString().equals(currentText.toString())));
            if (areEqual) setContentDescription(text);
        } else {
            FMSLog.v("FMSTextView.setText : Didn't update the content description because bufferType was not normal");
        }
        super.setText(text, type);
    }

}
