/*
 * Checks the guest path end to end against the test server: a guest session is taken from the
 * sign-in screen, its count and remaining time are read from the DMPAccountHelper singleton, and
 * the expiry alarm it schedules is found among the shadow alarm manager's alarms and delivered by
 * hand. The test then checks the sign-in screen after the session ends and again once no sessions
 * remain. The singleton and the preferences are shared across steps, so each step relies on the
 * state the one before it left.
 */
package com.syvirex.dmp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.utils.notification.BootCompletedReceiver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Guest access from the sign-in screen: five sessions a month, 300 minutes each, ended by the expiry alarm. */
@RunWith(RobolectricTestRunner.class)
public class DMPGuestAccessTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, and stopServer ends it after the last one.
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void guestSessionTakesOneOfFiveEndsBackAtSignInAndNoneLeftIsRefused() throws Exception {
        ActivityController<DMPMainActivity> controller = DMPSignIn.start(null);
        DMPMainActivity activity = controller.get();
        DMPAccountHelper account = DMPAccountHelper.getInstance();
        DMPStart.walk(activity, "Allow|Continue as Guest");
        // The labels given to walk are separated by '|'. On a fresh device the prompt shown before
        // OK counts zero sessions used.
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Guest sessions used this month: 0."));

        DMPStart.walk(activity, "OK");
        // Taking a session lowers the sessions left from five to four.
        assertEquals(4, account.getGuestAccessAmountLeft());
        assertTrue(account.isItGuestAccessAccount());
        long left = account.getGuestAccessTimeLeft();
        // The time is in milliseconds: 300 minutes is 300 * 60_000 = 18,000,000 ms. The lower
        // bound of 299 minutes allows for the time spent between starting the session and reading
        // it.
        assertTrue(String.valueOf(left), left > 299 * 60_000L && left <= 300 * 60_000L);
        // the minutes shown when the session is continued count the hours too
        String minutesLeft = account.getGuestAccessTimeInMinutesLeft();
        // Just under 300 minutes is 4 hours 59 minutes, which must read as 299 and not as 59.
        assertTrue(minutesLeft, Integer.parseInt(minutesLeft) >= 299);
        assertTrue(DMPSignIn.screen(), DMPSignIn.screen().contains("Choose What to Install"));

        // The expiry alarm: a broadcast to BootCompletedReceiver when the session ends.
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Alarms without a PendingIntent are skipped. The alarm kept is the last one whose saved
        // intent targets BootCompletedReceiver.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = scheduled.operation == null ? null : shadowOf(scheduled.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(BootCompletedReceiver.class.getName())) {
                alarm = scheduled;
            }
        }
        assertNotNull("no expiry alarm", alarm);
        assertEquals(BootCompletedReceiver.ALERT_EXPIRED_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The trigger time should be about now plus the time left read above, so a minute of slack
        // covers the time taken by the steps in between.
        assertTrue(Math.abs(alarm.triggerAtTime - (System.currentTimeMillis() + left)) < 60_000L);

        endSessionByItsAlarm(controller, shadowOf(alarm.operation).getSavedIntent());
        String ended = DMPSignIn.screen();
        assertTrue(ended, ended.contains("Guest Session Ended"));
        // Ending the session raises the count used from 0 to 1.
        assertTrue(ended, ended.contains("Guest sessions used this month: 1."));
        assertTrue(ended, ended.contains("Continue as Guest"));
        assertTrue(account.isAccountExpired());
        DMPStart.walk(activity, "OK");

        // The month's other four sessions used up: none left.
        account.setGuestAccessAmountLeft(0);
        // With zero sessions left, choosing guest again is refused, and the account stays expired.
        DMPStart.walk(activity, "Continue as Guest");
        String screen = DMPSignIn.screen();
        assertTrue(screen, screen.contains("No Guest Sessions Left"));
        assertTrue(account.isAccountExpired());
    }

    /** The 300 minutes are over and the alarm fires: the receiver ends the session and brings back sign-in. */
    private static void endSessionByItsAlarm(ActivityController<DMPMainActivity> controller, Intent alarmIntent) throws InterruptedException {
        // The stored access time is set to a second ago, so the session's time is over before the
        // receiver gets the alarm intent.
        DMPDataModule.getInstance().provideAccountAccessThroughPreferences().set(System.currentTimeMillis() - 1000);
        new BootCompletedReceiver().onReceive(RuntimeEnvironment.getApplication(), alarmIntent);
        Intent next = DMPSignIn.nextStartedActivity();
        assertNotNull("the sign-in screen was not brought back", next);
        // The EXPIRED_KEY extra being true shows that sign-in was brought back because the session
        // expired.
        assertTrue(next.getBooleanExtra(DMPAccountHelper.EXPIRED_KEY, false));
        // The intent goes to the existing activity through newIntent, as it would for a running
        // app, and settle runs before the screen is read.
        controller.newIntent(next);
        DMPStart.settle();
    }
}
