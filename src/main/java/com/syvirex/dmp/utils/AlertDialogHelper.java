package com.syvirex.dmp.utils;

import android.app.Activity;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

/**
 * The app's plain alerts: errors (some of which close the app), feedback sent, and the warning
 * that access is about to end. Callable from any thread; the alert is shown on the activity's UI
 * thread.
 */
public class AlertDialogHelper {
    /**
     * Created on first use. It holds no state besides itself.
     */
    private static AlertDialogHelper instance;

    /**
     * Synchronized so that callers on two threads cannot create two instances.
     */
    public static synchronized AlertDialogHelper getInstance() {
        if (instance == null) {
            instance = new AlertDialogHelper();
        }
        return instance;
    }

    public void showErrorMessage(Activity activity, String message) {
        // The title is the generic error string.
        showErrorMessage(activity, activity.getString(R.string.error_), message);
    }

    public void showErrorMessage(Activity activity, String title, String message) {
        showAlert(activity, title, message, false);
    }

    /**
     * Shows the error; OK closes the app.
     */
    public void showErrorMessageAndCloseApp(Activity activity, String message) {
        showAlert(activity, activity.getString(R.string.error_), message, true);
    }

    /**
     * The first download cannot start without a connection; OK closes the app.
     */
    public void showNoConnectionOnFirstRunError(Activity activity) {
        showAlert(activity, activity.getString(R.string.error_),
                activity.getString(R.string.dmp_no_connection_first_run_message), true);
    }

    /**
     * The server did not answer in time during the first download; OK closes the app.
     */
    public void showTimeOutNoConnectionOnFirstRunError(Activity activity) {
        showAlert(activity, activity.getString(R.string.error_time_out),
                activity.getString(R.string.error_time_out_connection_cant_fatchUpdates), true);
    }

    public void showFeedbackSuccessMessage(Activity activity) {
        showAlert(activity, activity.getString(R.string.dmp_feedback_sent_title),
                activity.getString(R.string.dmp_feedback_sent_message), false);
    }

    /**
     * Warns that the access ends in daysLeft days.
     */
    public void showAuthenticateWillExpireAlert(Activity activity, int daysLeft) {
        // daysLeft fills the format argument of the message.
        showAlert(activity, activity.getString(R.string.dmp_authentication_will_expire_title),
                activity.getString(R.string.dmp_authentication_will_expire_message, daysLeft), false);
    }

    private void showAlert(final Activity activity, final String title, final String message, final boolean closeApp) {
        // Posted to the activity's UI thread, or run at once when already on it.
        activity.runOnUiThread(() -> {
            // Checked when the alert is about to appear. A finishing activity gets no alert, and
            // with closeApp it does not close anything either.
            if (activity.isFinishing()) {
                return;
            }
            FMSLog.i("AlertDialogHelper: " + title + ": " + message);
            FMSAlertController alertController = new FMSAlertController(activity, title, message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertController.addAction(new FMSAlertAction(R.string.fms_ok,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                    closeApp ? action -> activity.finishAffinity() : null));
            alertController.show();
        });
    }
}
