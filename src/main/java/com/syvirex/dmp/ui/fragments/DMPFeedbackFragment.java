/*
 * Collects a name, email, message and three star ratings and turns them into an FMSFeedback that
 * the main activity sends together with the application's attachments and an optional screenshot.
 * The caller supplies the screenshot and the feedback details through the setters before the send
 * button is used; the details object receives the name and decides whether the feedback is of kind
 * "topic" or "front". The send button in the bar is enabled only while the email field matches a
 * simple address pattern, checked on every email edit.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.network.DMPFeedbackDetails;
import com.syvirex.dmp.utils.network.DMPFeedbackRatings;
import com.syvirex.dmp.utils.network.DMPTopicFeedbackDetails;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMPFeedbackFragment extends DMPBaseFragment {
    FMSEditText editTextName;
    FMSEditText editTextEmail;
    FMSEditText editTextMsg;
    RatingBar starContent;
    RatingBar starPresentation;
    RatingBar starTimeliness;
    FMSBarButtonItem sendButtonItem;
    /**
     * When set, added as a "screenshot" attachment on send.
     */
    File screenshotFile;

    ProgressDialog progressDialog;
    /**
     * Must be set through setFeedbackDetails before sending: sendClicked writes the name into it
     * and chooses the feedback kind from its type.
     */
    DMPFeedbackDetails feedbackDetails;

    public void setScreenshotFile(File file) {
        screenshotFile = file;
    }

    public void setFeedbackDetails(final DMPFeedbackDetails feedbackDetails) {
        this.feedbackDetails = feedbackDetails;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_feedback_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        editTextName = view.findViewById(R.id.editTextName);
        editTextEmail = view.findViewById(R.id.editTextEmail);
        editTextMsg = view.findViewById(R.id.editTextMsg);
        starContent = view.findViewById(R.id.starContent);
        starPresentation = view.findViewById(R.id.starPresentation);
        starTimeliness = view.findViewById(R.id.starTimeliness);

        View buttonClear = view.findViewById(R.id.buttonClear);
        // The clear button empties only the message, not the name or email.
        buttonClear.setOnClickListener((view1) -> editTextMsg.setText(""));

        // Only email edits re-check the send button; the name and message never change its state.
        editTextEmail.addTextChangedListener(new FMSTextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSendButtonState();
            }
        });

        // The title is entry 6 of the menu_settings array, so the array needs at least seven
        // entries.
        String feedbackTitle = getResources().getStringArray(R.array.menu_settings)[6];
        setFragmentTitle(feedbackTitle);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_sending));

        // Called only after the views and progress dialog are assigned, so whatever the base class
        // runs from here can use them.
        super.onViewCreated(view, savedInstanceState);
    }

    public void sendClicked() {
        FMSFeedback feedback = new FMSFeedback();
        DMPFeedbackRatings feedbackRatings = new DMPFeedbackRatings();

        // The cast drops fractions, so a 3.5-star rating is sent as 3.
        feedbackRatings.content = (int) starContent.getRating();
        feedbackRatings.timeliness = (int) starTimeliness.getRating();
        feedbackRatings.presentation = (int) starPresentation.getRating();

        feedback.text = editTextMsg.getText().toString();
        feedback.email = editTextEmail.getText().toString();
        // The name goes into the details object, not into the feedback itself.
        feedbackDetails.name = editTextName.getText().toString();
        feedback.ratings = feedbackRatings;
        feedback.details = feedbackDetails;

        // Any details type other than DMPTopicFeedbackDetails, including a subclass-free base
        // object, is sent as "front".
        if (feedbackDetails instanceof DMPTopicFeedbackDetails) {
            feedback.kind = "topic";
        } else {
            feedback.kind = "front";
        }

        Collection<FMSFeedbackAttachment> attachments =
                FMSApplication.getInstance().getFeedbackAttachments();
        // The screenshot is added to the collection returned by the application, next to its own
        // attachments.
        if (screenshotFile != null) {
            FMSFeedbackAttachment screenshot =
                    new FMSFeedbackAttachment("screenshot", screenshotFile);
            attachments.add(screenshot);
        }

        DMPMainActivity activity = (DMPMainActivity) getActivity();
        // When the fragment is detached nothing is sent.
        if (activity != null) {
            activity.sendFeedback(feedback, attachments);
        }
    }

    private void updateSendButtonState() {
        boolean enableButton = true;

        if (!matchesEmailAddressPattern(editTextEmail)) {
            enableButton = false;
        }

        sendButtonItem.setEnabled(enableButton);
    }

    private boolean matchesEmailAddressPattern(FMSEditText editText) {
        String value = editText.getText().toString().trim();
        String patternStr = ".+@.+\\.[a-zA-Z]+";
        Pattern p = Pattern.compile(patternStr);
        Matcher m = p.matcher(value);
        boolean matchFound = m.matches();
        if (!matchFound) {
            return false;
        }
        return true;
    }

    @Override
    protected List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The button is kept in a field so updateSendButtonState can toggle it, and its first
            // state comes from the current email text straight away. With no activity the bar gets
            // no items.
            sendButtonItem = new FMSBarButtonItem(
                    activity,
                    "Send",
                    new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(android.view.View v) {
                            sendClicked();
                        }
                    });
            updateSendButtonState();
            rightItems.add(sendButtonItem);
        }
        return rightItems;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the keyboard opened for the message field and dismisses the dialog only if it is
        // showing.
        FMSDevice.hideVirtualKeyboard(editTextMsg);
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
