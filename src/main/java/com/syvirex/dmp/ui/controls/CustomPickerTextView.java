/*
 * Text view that opens a DatePickerDialog when clicked. When a date is picked, it shows the date
 * with the current formatter (numeric MM/dd/yyyy in the US locale by default), centres the text,
 * clears its compound drawables and stores the Calendar as the view's tag. Each click reads that
 * tag to preset the dialog, falling back to today when the tag is null. The dialog is created on
 * the first click and reused afterwards.
 */
package com.syvirex.dmp.ui.controls;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CustomPickerTextView extends FMSTextView {

    private Context context;

    /**
     * Both formatters are static and shared by every instance. The month-name formatter uses the
     * default locale.
     */
    private static final SimpleDateFormat dateFormatterWithMonthLetters = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
    private static final SimpleDateFormat dateFormatterOnlyNumbers = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    private SimpleDateFormat formatter = getDateFormatterOnlyNumbers();

    /**
     * Date picker dialog, created on the first click.
     */
    private DatePickerDialog fromDatePickerDialog;

    FMSDebouncingOnClickListener dataClickListener = new FMSDebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
            if (null == fromDatePickerDialog) {
                // A new dialog starts on the stored date, or on today's date when none is stored.
                createDatePickerDialog();
            }
            else {
                // The tag must be a Calendar or null; any other tag type throws ClassCastException
                // here.
                Calendar calendar = (Calendar) getTag();
                if (null == calendar) {
                    // no date picked yet, use the current one
                    calendar = Calendar.getInstance();
                }

                // The reused dialog is moved to the tag's date before it is shown, so a tag set
                // from outside is also respected.
                fromDatePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }

            fromDatePickerDialog.show();
        }
    };


    public CustomPickerTextView(final Context context) {
        this(context, null);
        this.context = context;

        setOnClickListener(dataClickListener);
    }

    public CustomPickerTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setOnClickListener(dataClickListener);
    }

    /**
     * All constructors end here, and this one already sets the context and the click listener;
     * defStyle is not passed on to the superclass.
     */
    public CustomPickerTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        this.context = context;

        setOnClickListener(dataClickListener);
    }

    public static SimpleDateFormat getDateFormatterOnlyNumbers() {
        return dateFormatterOnlyNumbers;
    }

    public static SimpleDateFormat getDateFormatterWithMonthLetters() {
        return dateFormatterWithMonthLetters;
    }

    public SimpleDateFormat getFormatter() {
        return formatter;
    }

    /**
     * A new formatter applies to dates picked afterwards; text already shown is not reformatted.
     */
    public void setFormatter(SimpleDateFormat formatter) {
        this.formatter = formatter;
    }

    /**
     * Create the date picker dialog; the picked date is shown as text and stored as the tag.
     */
    private void createDatePickerDialog() {
        Calendar calendar = (Calendar) getTag();
        if (null == calendar) {
            calendar = Calendar.getInstance();
        }

        fromDatePickerDialog = new DatePickerDialog(context,
                (view, year, monthOfYear, dayOfMonth) -> {
                    Calendar newDate = Calendar.getInstance();
                    // The month is zero-based, as the dialog delivers it. The time-of-day fields
                    // keep the current time from getInstance.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    CustomPickerTextView.this.setText(formatter.format(newDate.getTime()));
                    CustomPickerTextView.this.setGravity(Gravity.CENTER);
                    CustomPickerTextView.this.setTag(newDate);
                    CustomPickerTextView.this.setCompoundDrawables(null, null, null, null);

                },

                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));


    }


}
