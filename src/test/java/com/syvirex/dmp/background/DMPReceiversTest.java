/*
 * Drives the app's broadcast receivers with real intents in one Robolectric test, against the
 * local server started once for the class. A guest sign-in arms an alarm near the session end
 * stored in preferences. Cancelling that alarm and sending the boot broadcast must arm it again,
 * and firing its PendingIntent logs the guest out only once the stored time has passed. The same
 * activity then sends notification intents to the notification receiver, and updateChecks counts
 * update requests in the server's log to show which extras start a check.
 */
package com.syvirex.dmp.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.notification.NotificationHelper;
import com.syvirex.dmp.utils.notification.NotificationReceiver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Broadcasts as the system delivers them: the guest session's expiry alarm, the boot that clears alarms, and
 * the notification receiver's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class DMPReceiversTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class and stopped in stopServer; updateChecks reads this server's
        // request log.
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void guestExpiryAlarmSurvivesBootAndEndsOnlyAnExpiredSession() throws Exception {
        DMPMainActivity activity = DMPStart.launch();
        // The labels are separated by |; this path ends in a guest session, which the next
        // assertion confirms.
        DMPStart.walk(activity, "Allow|Continue as Guest|OK");
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
        assertTrue(accountHelper.isItGuestAccessAccount());

        // Guest sign-in armed the alarm for the end of the session.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        long sessionEnd = DMPDataModule.getInstance().provideAccountAccessThroughPreferences().get();
        // The alarm may differ from the stored session end by less than a minute (60_000 ms). For
        // example, a session end of 1,000,000 ms passes with a trigger at 1,059,999 ms but fails
        // at 1,060,000 ms.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - sessionEnd) < 60_000);

        // A restart clears the alarm; the boot broadcast arms it again.
        alarmManager.cancel(alarm.operation);
        // Cancelling with the alarm's own PendingIntent removes the only scheduled alarm, so the
        // next lookup returns null, as on a device after a restart.
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // settle lets the boot receiver's work finish before the alarm manager is checked again.
        DMPStart.settle();
        alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - sessionEnd) < 60_000);

        // Fired while the session still runs (e.g. an earlier alarm), it leaves the guest signed in.
        alarm.operation.send();
        DMPStart.settle();
        assertTrue(accountHelper.isItGuestAccessAccount());

        // Once the session is over, the alarm ends it.
        DMPDataModule.getInstance().provideAccountAccessThroughPreferences().set(System.currentTimeMillis() - 1000);
        alarm.operation.send();
        DMPStart.settle();
        assertFalse(accountHelper.isItGuestAccessAccount());
        // Expiry also records a guest logout, not only the loss of guest access.
        assertTrue(accountHelper.getIsGuestLogOut());

        // Runs on the same activity after the logout, so these checks start from the signed-out
        // state left above.
        notificationReceiverActsOnItsExtras(activity, accountHelper);
    }

    private void notificationReceiverActsOnItsExtras(DMPMainActivity activity, DMPAccountHelper accountHelper)
            throws Exception {
        // A forced-update notification checks for updates.
        int checks = updateChecks();
        // notificationAction supplies the action the receiver handles; only the update extra is
        // set on this intent.
        activity.sendBroadcast(new Intent(NotificationHelper.notificationAction())
                .putExtra(NotificationReceiver.NOTIFICATION_UPDATE_EXIST, true));
        DMPStart.settle();
        // Exactly one new update request is expected, measured against the count taken just before
        // the broadcast.
        assertEquals(checks + 1, updateChecks());

        // Account alerts by notification id: the first and the second alert set their flags; other ids nothing.
        activity.sendBroadcast(new Intent(NotificationHelper.notificationAction())
                .putExtra(NotificationReceiver.NOTIFICATION_ID, DMPAccountHelper.TEST_ALERT_ID));
        DMPStart.settle();
        // The test alert id leaves the show-alert flag unset.
        assertFalse(accountHelper.isNeedToShowAlert());
        activity.sendBroadcast(new Intent(NotificationHelper.notificationAction())
                .putExtra(NotificationReceiver.NOTIFICATION_ID, DMPAccountHelper.FIRST_ALERT_DAYS));
        DMPStart.settle();
        assertTrue(accountHelper.isNeedToShowAlert() && accountHelper.isFirstAlertShown());
        assertFalse(accountHelper.isSecondAlertShown());
        activity.sendBroadcast(new Intent(NotificationHelper.notificationAction())
                .putExtra(NotificationReceiver.NOTIFICATION_ID, DMPAccountHelper.SECOND_ALERT_DAYS));
        DMPStart.settle();
        assertTrue(accountHelper.isSecondAlertShown());
        // None of the alert broadcasts started an update check, so the count is still one above
        // the baseline.
        assertEquals(checks + 1, updateChecks());
    }

    /**
     * Counts logged requests whose whole text matches the update path. String.matches needs a full
     * match and [^/]+ takes exactly one path segment, so "POST /mobl-content/abc/4/updates"
     * counts, but a GET or a path with a query string does not.
     */
    private static int updateChecks() {
        int count = 0;
        for (String request : DMPStart.server.requests()) {
            if (request.matches("POST /mobl-content/[^/]+/4/updates")) {
                count++;
            }
        }
        return count;
    }
}
