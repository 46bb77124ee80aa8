/*
 * Broadcast receiver that dispatches on extras in priority order. A force-update flag triggers an
 * update check. A changes flag downloads changes for every content ID and runs that content's
 * DMPChangesNotifier when each download finishes. Otherwise the notification ID decides which
 * account alert flags to set. Alarms from NotificationHelper carry neither boolean extra, so they
 * reach the last branch.
 */
package com.syvirex.dmp.utils.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.zalnolin.fmslib.FMSLog;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Extra keys shared with NotificationHelper. The last two hold boolean flags that select the
     * branch in onReceive.
     */
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION_TITLE = "notification_title";
    public static String NOTIFICATION_TEXT = "notification_text";
    public static String NOTIFICATION_TIME_EXPIRED = "notification_time_expired";
    public static String NOTIFICATION_UPDATE_EXIST = "isFlagToStartForceUpdate";
    public static String NOTIFICATION_CHANGES_EXIST = "downloadChangesForContentId";

    private static int count = 0;

    DMPAccountHelper accountHelper;
    DMPUpdateHelper updateHelper;
    DMPChangesNotifier changesNotifier;

    @Override
    public void onReceive(final Context context, Intent intent) {
        FMSLog.d("NotificationHelper onReceive " + intent.getAction());
        accountHelper = DMPAccountHelper.getInstance();

        if (intent.getBooleanExtra(NotificationReceiver.NOTIFICATION_UPDATE_EXIST, false)) {
            DMPUpdateHelper.getInstance().checkForUpdates();

            // Only changes this receiver's own Intent object.
            intent.putExtra(NotificationReceiver.NOTIFICATION_UPDATE_EXIST, false);
        } else if (intent.getBooleanExtra(NotificationReceiver.NOTIFICATION_CHANGES_EXIST, false)) {
            for (String contentId : DMPApplication.getInstance().getContentIds()) {
                // The callback runs once per content ID after that ID's download, using the cached
                // notifier for the ID and the context given to onReceive.
                DMPUpdateHelper.getInstance().downloadChangesForContentId(contentId, () -> {
                    DMPChangesNotifier notifier = DMPChangesNotifier.getInstanceForContentId(contentId);

                    notifier.notifyChanges(context);
                }, null);
            }

            intent.putExtra(NotificationReceiver.NOTIFICATION_CHANGES_EXIST, false);
        } else {
            // Defaults to 0 when the extra is absent.
            int notificationId = intent.getIntExtra(NotificationReceiver.NOTIFICATION_ID, 0);

            try {
                // The first and second alert IDs both ask for an alert to be shown and record
                // which alert fired. The test ID does nothing, and any other ID is ignored. Errors
                // while setting preferences are logged and swallowed.
                if (notificationId == DMPAccountHelper.FIRST_ALERT_DAYS) {
                    accountHelper.setIsNeedToShowAlert(true);
                    FMSLog.d("NotificationHelper accountHelper.setIsNeedToShowAlert(true) success");

                    accountHelper.setIsFirstAlertShown(true);
                    FMSLog.d("NotificationHelper accountHelper.setIsFirstAlertShown(true) success");
                } else if (notificationId == DMPAccountHelper.SECOND_ALERT_DAYS) {
                    accountHelper.setIsNeedToShowAlert(true);
                    FMSLog.d("NotificationHelper accountHelper.setIsNeedToShowAlert(true) success");

                    accountHelper.setIsSecondAlertShown(true);
                    FMSLog.d("NotificationHelper accountHelper.setIsSecondAlertShown(true) success");
                } else if (notificationId == DMPAccountHelper.TEST_ALERT_ID) {
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMSLog.d("NotificationHelper Error: set preferences" + e.getMessage());
            }
        }

    }
}
