/*
 * Runs a feedback prompt flow. onCreate builds a prompt tracker from the "uri" intent extra and
 * shows an initial dialog with yes, sort-of, no and remind-later choices. Each choice records an
 * option on the tracker. Yes leads to a rate-the-app dialog that can open the store page, while no
 * and sort-of add the feedback form fragment. When the form is sent, the tracker's last option is
 * written into the feedback details and submitted. Success shows a thank-you dialog, and failure
 * shows an alert offering retry or cancel.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackPFFDetails;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;

public class FMSPromptForFeedbackActivity extends FMSActivity
        implements FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener {

    /**
     * Assigned in onCreate and used to track user behavior for feedback prompts
     */
    FMSFeedbackPromptTracker promptTracker;

    /**
     * A loading progress dialog, configured in onCreate.
     */
    ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_activity_layout);

        // Build the prompt tracker from the "uri" intent extra.
        Intent intent = getIntent();
        // The launching intent is expected to carry the "uri" string extra; the parsed Uri
        // configures the tracker.
        String uriString = intent.getStringExtra("uri");
        Uri uri = Uri.parse(uriString);

        promptTracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(uri);

        showFeedBackAlert(this);

        // Indeterminate and not cancelable, so once shown the back key cannot dismiss it.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.prompt_loading));
        pd.setTitle(null);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
    }

    /**
     * Shows the initial feedback prompt dialog
     * @param ctx the context of this prompt
     */
    private void showFeedBackAlert(Context ctx) {
        // The transparent window background lets the layout's own background show instead of the
        // theme's dialog frame.
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.prompt_initial_feedback_alert);
        // Outside touches are ignored, so only the back key cancels and reaches the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(false);

        FMSDebouncingOnClickListener yesButtonListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // User selected the yes button
                showPositiveFeedbackDialog(ctx);
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionPositive);
                dialog.dismiss();
            }
        };

        FMSDebouncingOnClickListener noButtonListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // User selected the no button, show feedback form
                showFeedbackForm(FMSEnterFeedbackDialogFragment.negative);
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNegative);
                dialog.dismiss();
            }
        };

        FMSDebouncingOnClickListener neutralButtonListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // User selected the neutral button, show feedback form
                showFeedbackForm(FMSEnterFeedbackDialogFragment.neutral);
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionNeutral);
                dialog.dismiss();
            }
        };

        String appName = FMSApplication.getInstance().getAppName();
        // The format string takes one argument, the application name, for example "Enjoying %s?"
        // becomes "Enjoying MyApp?".
        String title = String.format(getString(R.string.prompt_df_feedback_title_format), appName);

        TextView titleTV = dialog.findViewById(R.id.titleTextView);
        titleTV.setText(title);

        dialog.findViewById(R.id.btn_feedback_init_alert_yes).setOnClickListener(yesButtonListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_sort_of).setOnClickListener(neutralButtonListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_no).setOnClickListener(noButtonListener);
        dialog.findViewById(R.id.btn_feedback_init_alert_remind_later).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
                dialog.dismiss();
                // Deferring ends the flow at once; no further dialog is shown.
                FMSPromptForFeedbackActivity.this.finish();
            }
        });
        // Canceling the alert is treated as "remind me later"
        dialog.setOnCancelListener(dialog1 -> {
            promptTracker.didSelectFeedbackOption(FMSFeedbackPromptTracker.MOBLFeedbackOption.MOBLFeedbackOptionDefer);
            FMSPromptForFeedbackActivity.this.finish();
        });
        dialog.show();
    }

    /**
     * Shows the entry dialog for the feedback form.
     * @param feedbackType the mood of the feedback
     */
    private void showFeedbackForm(int feedbackType) {
        // The fragment instance comes from the application singleton and its type must be set
        // before it is added.
        FMSEnterFeedbackDialogFragment feedbackDialogFragment = FMSApplication.getInstance().getEnterFeedbackDialogFragment();
        // 0=neutral, 1=negative
        feedbackDialogFragment.setFeedbackType(feedbackType);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Back-stacked so the back key pops the form; commitAllowingStateLoss lets the add run
        // even after state was saved, at the risk of it not being restored.
        transaction.add(android.R.id.content, feedbackDialogFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Shows a thank you feedback prompt.
     * @param ctx the context to present the dialog from
     */
    private void showFeedBackThankYouAlert(Context ctx) {
        // Unlike the other two dialogs this one uses the default dialog theme.
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.prompt_feedback_thanks_alert);
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.btn_feedback_thanks_ok).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });
        // Back key on the thank-you dialog ends the activity just as the OK button does.
        dialog.setOnCancelListener(dialog1 -> {
            dialog1.dismiss();
            FMSPromptForFeedbackActivity.this.finish();
        });
        dialog.show();
    }

    /**
     * Shows the positive feedback dialog.
     * @param ctx the context to present the dialog from
     */
    private void showPositiveFeedbackDialog(Context ctx) {
        final Dialog dialog = new Dialog(ctx, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.prompt_feedback_positive_alert);

        String appName = FMSApplication.getInstance().getAppName();
        String rateAppQuestion = String.format(getString(R.string.prompt_rate_app_question), appName);
        TextView questionTV = dialog.findViewById(R.id.prompt_rate_app_question);
        questionTV.setText(rateAppQuestion);

        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.prompt_feedback_positive_tv_rate_app).setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The activity finishes whether the store app or the browser fallback was opened.
                openMarketForReview();
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        });

        FMSDebouncingOnClickListener dismissListener = new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dialog.dismiss();
                FMSPromptForFeedbackActivity.this.finish();
            }
        };

        // Not now simply closes the flow without recording anything further on the tracker.
        dialog.findViewById(R.id.prompt_feedback_positive_tv_not_now).setOnClickListener(dismissListener);

        dialog.setOnCancelListener(dialog1 -> {
            dialog1.dismiss();
            FMSPromptForFeedbackActivity.this.finish();
        });

        dialog.show();
    }

    /**
     * Canceling the form ends the whole flow rather than returning to the initial prompt.
     */
    @Override
    public void onFeedbackFormCanceled() {
        this.finish();
    }

    @Override
    public void onFeedBackFormSend(FMSFeedback feedback) {
        // The option is the one recorded when the form was opened, Negative or Neutral.
        sendFeedback(feedback, promptTracker.getLastOption());
    }


    /**
     * Opens the market place to the store page for your app.
     */
    private void openMarketForReview() {
        String appPackageName = getPackageName();
        try {
            // The market scheme is handled by an installed store app; if none can handle it,
            // startActivity throws and the web page is used instead.
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details");
            uri = uri.buildUpon()
                    .appendQueryParameter("id", appPackageName)
                    .build();
            showWebBrowserWithArgs(uri);
        }
    }

    /**
     * Displays the web browser with the given args
     * @param uri the uri to load
     */
    public void showWebBrowserWithArgs(Uri uri) {
        CustomTabsIntent.Builder customTabBuilder = new CustomTabsIntent.Builder();
        // The custom tab's toolbar is tinted with the library bar color.
        customTabBuilder.setToolbarColor(getResources().getColor(R.color.fmsBarColor));
        CustomTabsIntent customTabsIntent = customTabBuilder.build();
        customTabsIntent.launchUrl(this, uri);
    }

    /**
     * Posts to the UI thread so the send completion callback can trigger the dialog.
     */
    private void showFeedBackThankYouAlert() {
        runOnUiThread(() -> showFeedBackThankYouAlert(FMSPromptForFeedbackActivity.this));
    }

    /**
     * Shows an indicator, stamps the feedback with kind "pff" and the lower-cased option name,
     * then submits it; retry calls this again with the same feedback object.
     */
    protected void sendFeedback(FMSFeedback feedback,
                                final FMSFeedbackPromptTracker.MOBLFeedbackOption feedbackOption) {

        final FMSActivityIndicator activityIndicator =
                new FMSActivityIndicator(FMSPromptForFeedbackActivity.this, null, null);
        activityIndicator.show();

        // Build details
        FMSFeedbackPFFDetails details;
        // Existing PFF details, such as those left by an earlier attempt, are reused with their
        // fields kept; any other details object is replaced by a fresh one.
        if (feedback.details instanceof FMSFeedbackPFFDetails) {
            details = (FMSFeedbackPFFDetails) feedback.details;
        } else {
            details = new FMSFeedbackPFFDetails();
        }
        // Set on every call, so a retry overwrites it with the same value.
        details.likeTheApp = feedbackOption.toString().toLowerCase();
        feedback.details = details;
        feedback.kind = "pff";

        FMSFeedbackSessionController feedbackSession = new FMSFeedbackSessionController(null);
        feedbackSession.sendFeedback(feedback, true, payload -> {
            activityIndicator.hide();
            if (payload.success) {
                showFeedBackThankYouAlert();
            } else {
                FMSPromptForFeedbackActivity.this.runOnUiThread(() -> {
                    // The failure alert uses the error type as title and its description as
                    // message.
                    String title = payload.error.type;
                    String message = payload.error.description;

                    FMSAlertController alert = new FMSAlertController(FMSPromptForFeedbackActivity.this, title, message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    alert.addAction(new FMSAlertAction(R.string.fms_retry, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            action -> sendFeedback(feedback, feedbackOption)));
                    alert.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                            action -> FMSPromptForFeedbackActivity.this.finish()));
                    alert.show();
                });
            }
        });
    }

}
