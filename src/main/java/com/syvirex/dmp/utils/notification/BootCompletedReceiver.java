package com.syvirex.dmp.utils.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSLog;

/**
 * Keeps the guest session's expiry alarm: sets it again after the device restarts, since alarms
 * do not survive a restart, and ends the guest session when the alarm fires.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * The alarm's intent must carry this action to reach the expiry branch.
     */
    public static final String ALERT_EXPIRED_ACTION = "ALERT_EXPIRED_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        FMSLog.d("BootCompletedReceiver onReceive " + intent.getAction());
        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            accountHelper.setupAlarmForGuestAccessIfNeed();
        } else if (ALERT_EXPIRED_ACTION.equals(intent.getAction())) {
            // Only a guest session that has ended is logged out; a sign-in since the alarm was
            // set leaves the account as it is.
            if (accountHelper.isItGuestAccessAccount() && accountHelper.isAccountExpired()) {
                FMSLog.i("BootCompletedReceiver: the guest session has ended, logging out");
                accountHelper.makeLogOut();
                // The sign-in screen is brought back with the expiry message (handleNewIntent).
                Intent loginIntent = new Intent(context, DMPMainActivity.class);
                loginIntent.putExtra(DMPAccountHelper.EXPIRED_KEY, true);
                // NEW_TASK is needed to start an activity from a receiver's context. With
                // SINGLE_TOP, a main activity already on top receives the intent instead of a new
                // one being created.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(loginIntent);
            }
        }
    }
}
