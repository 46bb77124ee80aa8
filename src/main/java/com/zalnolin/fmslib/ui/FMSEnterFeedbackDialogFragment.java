/*
 * Dialog fragment showing a feedback form with an email field and a free-text field. Send is
 * enabled only while the email matches a simple pattern. Sending or pressing Cancel clears
 * isCanceled, dismisses the dialog and reports to the host activity when it implements the
 * listener interface. Any other teardown reports a cancel in onDestroy, except a teardown caused
 * by a configuration change. The feedback type picks the icon; it can be set before the view
 * exists, and it is applied in onViewCreated.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;

public class FMSEnterFeedbackDialogFragment
        extends DialogFragment
{
    /**
     * Marker for the two type constants below; negative is the default.
     */
    public @interface FeedbackType {}
    public static final int neutral = 0;
    public static final int negative = 1;

    /**
     * Stays true unless the form is sent or canceled with its button, so any other teardown
     * reports cancellation in onDestroy.
     */
    protected boolean isCanceled = true;
    /**
     * Until onViewCreated sets this, setFeedbackType only stores the type and leaves the icon
     * untouched.
     */
    protected boolean viewWasCreated = false;
    protected int feedbackType = negative;
    /**
     * Package-private and assigned in onViewCreated; the email watcher reads it.
     */
    TextView sendView;

    protected
    void setFeedbackType(@Nullable View view, @FeedbackType int feedbackType)
    {
        this.feedbackType = feedbackType;
        if (viewWasCreated && (view != null)) {
            ImageView iv = view.findViewById(R.id.icon);
            if (iv != null) {
                // Only negative shows the sad image; every other value shows the not-so-happy one.
                if (feedbackType == negative) {
                    iv.setImageResource(R.drawable.prompt_img_big_sad);
                } else {
                    iv.setImageResource(R.drawable.prompt_img_big_not_so_happy);
                }
            }
        }
    }

    public
    void setFeedbackType(@FeedbackType int feedbackType)
    {
        // Before the view exists getView() returns null, so only the type is stored.
        setFeedbackType(getView(), feedbackType);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is set, and the dialog's content is
        // attached after this returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onDestroy()
    {
        // Reports cancellation on destroy when the dialog was neither sent nor canceled with its
        // button, and is not only being recreated for a configuration change such as a rotation.
        if (isCanceled && getActivity() != null && !getActivity().isChangingConfigurations()
                && getActivity() instanceof FeedBackFormDialogFragmentListener )
        {
            ((FeedBackFormDialogFragmentListener)getActivity()).onFeedbackFormCanceled();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.prompt_feedback_form_alert, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        FMSEditText email = view.findViewById(R.id.edt_feedback_form_email);
        // Re-evaluates Send on every edit; it reads sendView, which is assigned further down in
        // this method.
        email.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                sendView.setEnabled(isValidEmail(email.getText().toString()));
            }
        });
        FMSEditText extraReasons = view.findViewById(R.id.edt_feedback_form_extra_reasons);
        view.findViewById(R.id.btn_feedback_form_cancel).setOnClickListener(
                new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View view)
                    {
                        // Reported below, so onDestroy does not report it again.
                        isCanceled = false;
                        // The cancel report is sent after dismiss, and only when the activity
                        // implements the listener.
                        dismiss();

                        if (getActivity() != null
                                && getActivity() instanceof FeedBackFormDialogFragmentListener )
                        {
                            ((FeedBackFormDialogFragmentListener) getActivity())
                                    .onFeedbackFormCanceled();
                        }

                    }
                });
        sendView = view.findViewById(R.id.btn_feedback_form_send);

        int tintedColor = getResources().getColor(R.color.fmsPromptFeedbackFormNavBarButtonTextColor);
        int dimmedColor = FMSUtils.colorWithHalfAlpha(tintedColor);

        // Send shows the tinted color while enabled and the half-alpha color while disabled.
        ColorStateList tintedDimmedColors = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_enabled },
                        new int[] {-android.R.attr.state_enabled }},
                new int[] { tintedColor, dimmedColor });
        sendView.setTextColor(tintedDimmedColors);
        sendView.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                FragmentActivity act = getActivity();
                // When the host activity is not a listener, Send does nothing: the dialog stays
                // open and isCanceled keeps its value.
                if(act instanceof FeedBackFormDialogFragmentListener){
                    isCanceled = false;
                    dismiss();
                    // The text is read from the field views captured in this method, after dismiss
                    // has already been called.
                    FMSFeedback mfmsFeedback = new FMSFeedback();
                    mfmsFeedback.email = email.getText().toString();
                    mfmsFeedback.text  = extraReasons.getText().toString();
                    ((FeedBackFormDialogFragmentListener) act).onFeedBackFormSend(mfmsFeedback);
                }
            }
        });
        // Sets the starting state; an empty email leaves Send disabled.
        sendView.setEnabled(isValidEmail(email.getText().toString()));
        viewWasCreated = true;
        // Applies a type that was stored before the view existed.
        setFeedbackType(view, feedbackType);
    }

    protected void showInvalidEmailDialog()
    {
        // The alert is shown only while the fragment has a context, with a single OK action whose
        // handler is null.
        Context appContext = getContext();
        if (appContext != null) {
            FMSAlertController alertController = new FMSAlertController(appContext, "Error",
                    "Please enter a valid email address",
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertController.addAction(
                    new FMSAlertAction(R.string.fms_ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            null));
            alertController.show();
        }
    }

    protected boolean isValidEmail(CharSequence email)
    {
        return email.toString().matches(".*@.*\\..*");
    }

    /**
     * Implemented by the host activity; the send callback receives the email and the free text.
     */
    public interface FeedBackFormDialogFragmentListener
    {
        void onFeedBackFormSend(FMSFeedback mfmsFeedback);
        void onFeedbackFormCanceled();
    }
}
