/*
 * Schedules, cancels and checks exact wake-up alarms that broadcast an intent carrying the app's
 * notification action. Each alarm is keyed by its notification ID, which is used as the
 * PendingIntent request code. createAlertNotification fills the intent with the ID, the app name
 * as title, the message and an expired flag of false, and setUpAlarm replaces any earlier alarm
 * with the same ID. deleteAlertNotifs and isAlertNotifsExist rebuild an intent with the same
 * action, so PendingIntent matching, which ignores extras, finds the one created earlier.
 */
package com.syvirex.dmp.utils.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;

public class NotificationHelper {
  private static NotificationHelper instance;

  DMPApplication application = DMPApplication.getInstance();

  private NotificationHelper() {
  }
  
  /**
   * Built from the FMS app ID; e.g. app ID "x" gives "x.NotificationAction".
   */
  public static String notificationAction() {
    FMSApplication fmsApplication = FMSApplication.getInstance();
  
    return fmsApplication.getAppId() + ".NotificationAction";
  }

  public static NotificationHelper getInstance() {
    if (instance == null) {
      instance = new NotificationHelper();
    }

    return instance;
  }

  /**
   * timeMs is wall-clock epoch milliseconds (RTC_WAKEUP). Any exception from scheduling is logged
   * and swallowed, so the caller gets no failure signal.
   */
  public void createAlertNotification(int notificationId, String message, long timeMs) {
    Intent intent = new Intent(notificationAction());
  
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(NotificationReceiver.NOTIFICATION_ID, notificationId);
    intent.putExtra(NotificationReceiver.NOTIFICATION_TITLE, application.getString(R.string.app_name));
    intent.putExtra(NotificationReceiver.NOTIFICATION_TEXT, message);
    intent.putExtra(NotificationReceiver.NOTIFICATION_TIME_EXPIRED, false);


    try {
      setUpAlarm(notificationId, intent, timeMs);

      FMSLog.d("NotificationHelper Alarm notification with ID: " + notificationId + " is set");
      FMSLog.d("NotificationHelper MESSAGE : " + message);
      FMSLog.d("NotificationHelper TIME : " + timeMs);
    } catch (Exception e) {
      e.printStackTrace();
      FMSLog.d("NotificationHelper Alarm notification with ID: " + notificationId + " is NOT set. Something went wrong");
    }
  }

  private void setUpAlarm(int notificationId, Intent intent, long timeMs) {
    AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
  
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same ID, so
    // the newest message is the one delivered.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(application, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Drops any alarm already set for this ID before the new time is set.
    alarmManager.cancel(pendingIntent);

    // From KitKat on, plain set may be deferred and batched, so setExact is used to fire at
    // timeMs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
    } else {
      alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, pendingIntent);
    }
  }

  public void deleteAlertNotifs(int id) {
    AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(notificationAction());

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a missing alarm is
      // reported rather than made.
      PendingIntent sender = PendingIntent.getBroadcast(application, id, intent, PendingIntent.FLAG_NO_CREATE);

      if (sender != null) {
        alarmManager.cancel(sender);
        // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null, so
        // isAlertNotifsExist then reports false.
        sender.cancel();

        FMSLog.d("NotificationHelper Alarm notification with ID: " + id + " is canceled");
      } else {
        FMSLog.d("NotificationHelper Alarm notification with ID: " + id + " is not exist");
      }
    } catch (Exception e) {
      e.printStackTrace();
      FMSLog.d("NotificationHelper Alarm notification with ID: " + id + " is NOT canceled. Something went wrong");
    }
  }

  /**
   * True while a matching PendingIntent exists, which holds from createAlertNotification until
   * deleteAlertNotifs cancels it.
   */
  public boolean isAlertNotifsExist(int id) {
    Intent intent = new Intent(notificationAction());

    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    PendingIntent sender = PendingIntent.getBroadcast(application, id, intent, PendingIntent.FLAG_NO_CREATE);

    return sender != null;
  }
}
