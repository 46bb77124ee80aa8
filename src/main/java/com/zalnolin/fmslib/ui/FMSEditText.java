/*
 * AppCompatEditText that keeps the input method out of fullscreen extract mode, keeps its content
 * description matching its hint unless a different description was set, and never returns null
 * from getText.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatEditText;

public class FMSEditText extends AppCompatEditText
{
    public FMSEditText(Context context)
    {
        super(context);
        init();
    }

    public FMSEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public FMSEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Keep the IME from switching to its fullscreen extract UI.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Initialize the content description of the field to the hint.

        setHint(this.getHint(), false);
    }

    public void setHint(@StringRes int resid, boolean updateToFitContent)
    {
        setHint(getContext().getResources().getText(resid), updateToFitContent);
    }

    /**
     * The description follows the hint only while it is null or equal to the old hint: with hint
     * and description both "Email", setHint("Name") changes both, but a description of "Your
     * address" is left as it is.
     */
    public void setHint(CharSequence hint, boolean updateToFitContent)
    {
        CharSequence oldHint = getHint();
        CharSequence contentDescription = getContentDescription();
        if ((contentDescription == null) ||
                ((oldHint != null) &&
                        (contentDescription.toString().equals(oldHint.toString())))) {
            setContentDescription(hint);
        }
        super.setHint(hint);
    }

    public Editable getText ()
    {
        Editable text = super.getText();
        // When the field has no text a new empty Editable is returned, so edits made to it do not
        // reach the field.
        return (text == null) ? Editable.Factory.getInstance().newEditable("") : text;
    }
}
