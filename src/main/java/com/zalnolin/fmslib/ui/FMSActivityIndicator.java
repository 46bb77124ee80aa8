/*
 * Builds the dialog lazily on the first show, keeps it across hide so a later show reuses it, and
 * drops it on dismiss so the next show builds a fresh one. Every read and write of the dialog
 * field happens inside runOnUiThread, so all access stays on one thread and needs no locking.
 * Calls made off the UI thread are posted and run in the order they were posted.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSDevice;

/**
 * A spinning progress indicator over the activity, with an optional title and message, that
 * blocks the user while work is running. show, hide and dismiss may be called from any thread;
 * they run on the activity's UI thread.
 */
public class FMSActivityIndicator {
    private final Activity activity;
    private final String title;
    private final String message;
    /**
     * Null until the first show and again after dismiss.
     */
    private Dialog dialog;

    public FMSActivityIndicator(Activity activity) {
        this(activity, null, null);
    }

    public FMSActivityIndicator(Activity activity, String title, String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    public void show() {
        activity.runOnUiThread(() -> {
            // A dialog shown over a finishing or destroyed activity has no valid window to attach
            // to, so such a show is dropped.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (dialog == null) {
                dialog = makeDialog();
            }
            // Repeated show calls while visible leave the one dialog as it is.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    /**
     * Hides the indicator; a later show shows it again.
     */
    public void hide() {
        activity.runOnUiThread(() -> {
            // The dialog object is kept, so the title and message fixed at construction reappear
            // on the next show.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Hides the indicator and lets its dialog go.
     */
    public void dismiss() {
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Clearing the field lets the dialog be collected and makes the next show build a
                // new one.
                dialog = null;
            }
        });
    }

    private Dialog makeDialog() {
        Dialog newDialog = new Dialog(activity);
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor a touch outside closes it; only hide or dismiss do.
        newDialog.setCancelable(false);
        newDialog.setCanceledOnTouchOutside(false);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16dp converted to pixels for this device's density.
        int padding = FMSDevice.dpToPx(activity, 16);
        layout.setPadding(padding, padding, padding, padding);

        // The title goes above the spinner and the message below it, each only when it is
        // non-null, in white text.
        if (title != null) {
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setGravity(Gravity.CENTER);
            layout.addView(titleView);
        }
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (message != null) {
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            messageView.setTextColor(Color.WHITE);
            messageView.setGravity(Gravity.CENTER);
            layout.addView(messageView);
        }

        newDialog.setContentView(layout);
        Window window = newDialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the title, spinner and message visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return newDialog;
    }
}
