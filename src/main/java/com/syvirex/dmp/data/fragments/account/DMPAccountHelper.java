/*
 * A singleton that keeps login session state in preferences: expiry time, tokens, auth method,
 * account name, alert flags and a monthly guest-access counter. updateAuthentication writes a
 * session and makeLogOut clears it. Expiry checks, days left and guest time left are all computed
 * from the stored access-through milliseconds. A guest account is recognised by its stored account
 * name matching "guest_access". Guest access is rationed per calendar month and refilled to
 * getMaxGuestAccessAmount, and setUpAlarm schedules a broadcast to BootCompletedReceiver for a
 * given time.
 */
package com.syvirex.dmp.data.fragments.account;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.syvirex.dmp.utils.notification.BootCompletedReceiver;
import com.syvirex.dmp.utils.notification.NotificationHelper;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DMPAccountHelper {
    public static final String ACCOUNT_TYPE_KEY = "guest_access";
    public static final String EXPIRED_KEY = "login_session_was_expired";
    /**
     * Used both as a day count and as the notification id passed to deleteAlertNotifs.
     * SECOND_ALERT_DAYS is used the same way.
     */
    public static int FIRST_ALERT_DAYS = 14;
    public static int TEST_ALERT_ID = 2222;
    public static int SECOND_ALERT_DAYS = 2;

    DMPApplication application;
    DMPLongPreference accountAccessThrough;
    DMPIntPreference accountAlertDays;
    DMPIntPreference guestAccessAmountLeft;
    DMPBooleanPreference isGuestLogOut;
    DMPBooleanPreference isNeedToShowAlert;
    DMPBooleanPreference isFirstAlertShown;
    DMPBooleanPreference isSecondAlertShown;
    DMPStringPreference auth0AccessToken;
    DMPStringPreference auth0IdToken;
    DMPStringPreference accountNamePref;
    DMPStringPreference authMethod;
    NotificationHelper notificationHelper;
    /**
     * Held only in memory, so it starts false again in each new process.
     */
    private boolean isNeedToShowChangesFragment = false;

    public static final String kAuthMethodFMSToken = "fmstoken";
    public static final String kAuthMethodPUA = "pua";
    public static final String kAuthMethodIP = "ip";
    public static final String kAuthMethodGuest = "guest";

    public static final String kAuthMethodUnauthorized = "unauthorized";


    private static DMPAccountHelper instance = null;

    private DMPAccountHelper() {
        application = DMPApplication.getInstance();
        accountAccessThrough = DMPDataModule.getInstance().provideAccountAccessThroughPreferences();
        accountAlertDays = DMPDataModule.getInstance().provideAccountAlertDays();
        guestAccessAmountLeft = DMPDataModule.getInstance().provideGuestAccessAmountLeft();
        isGuestLogOut = DMPDataModule.getInstance().provideIsGuestLogOut();
        isNeedToShowAlert = DMPDataModule.getInstance().provideIsNeedToShowAlert();
        isFirstAlertShown = DMPDataModule.getInstance().provideIsFirstAlertShown();
        isSecondAlertShown = DMPDataModule.getInstance().provideIsSecondAlertShown();
        auth0AccessToken = DMPDataModule.getInstance().provideAuth0AccessToken();
        auth0IdToken = DMPDataModule.getInstance().provideAuth0IdToken();
        accountNamePref = DMPDataModule.getInstance().provideAccountNamePreferences();
        authMethod = DMPDataModule.getInstance().provideAuthMethod();
        notificationHelper = NotificationHelper.getInstance();
    }

    public static DMPAccountHelper getInstance() {
        if (instance == null) {
            instance = new DMPAccountHelper();
        }
        return instance;
    }

    public void setupAlertNotification() {
    }


    /**
     * The guest check reads the account name, so it must run before accountNamePref is deleted.
     * accountAlertDays and guestAccessAmountLeft are not deleted, so the monthly guest count
     * survives logout.
     */
    public void makeLogOut() {

        if (isItGuestAccessAccount()) {
            isGuestLogOut.set(true);
        }

        accountAccessThrough.delete();
        isNeedToShowAlert.delete();
        isFirstAlertShown.delete();
        isSecondAlertShown.delete();
        accountNamePref.delete();
        auth0AccessToken.delete();
        auth0IdToken.delete();
        authMethod.delete();
        DMPApplication.getInstance().accountNameDidChange();
    }

    public String getAccountName() {
        return accountNamePref.get();
    }

    public String getAuthMethod() {
        String authMeth = authMethod.get();

        // An unset or empty method reads as "unauthorized".
        if (TextUtils.isEmpty(authMeth)) {
            authMeth = kAuthMethodUnauthorized;
        }
        return authMeth;
    }

    /**
     * newAccountName must be non-null because contentEquals is called on it. The change callback
     * fires only when the name actually differs.
     */
    public void setAccountName(String newAccountName) {
        String oldAccountName =  getAccountName();
        accountNamePref.set(newAccountName);

        if (!newAccountName.contentEquals(oldAccountName)) {
            DMPApplication.getInstance().accountNameDidChange();
        }
    }

    public String getAuth0AccessToken() {
        return auth0AccessToken.get();
    }

    public void setAuth0AccessToken(String token) {
        auth0AccessToken.set(token);
    }

    public boolean isAuth0PUAAccount() {
        String authMeth = authMethod.get();
        if (kAuthMethodPUA.equals(authMeth)) {
            return true;
        } else {
            return false;
        }
    }

    public String getAuth0IdToken() {
        return auth0IdToken.get();
    }

    public void updateAuthentication(String accountIdVal, long accessThroughMilis,
                                     String ath0AccessToken, String auth0IdTokenVal, String authMeth) {
        setIsGuestLogOut(false);
        accountAccessThrough.set(accessThroughMilis);
        auth0AccessToken.set(ath0AccessToken);
        auth0IdToken.set(auth0IdTokenVal);
        authMethod.set(authMeth);

        // The account name is written after the other fields, so the change callback runs once the
        // new session is stored.
        setAccountName(accountIdVal);
        setupAlertNotification();
    }

    public void updateAuthentication(DMPValidateLoginTokenResponse tokenResponse, String authMeth) {
        FMSLog.i("DMPAccountHelper.updateAuthentication(tokenResponse)");

        setIsGuestLogOut(false);
        Calendar accessThroughTime = Calendar.getInstance();
        // If the expiry string cannot be parsed, it falls back to now, so isAccountExpired reports
        // the session as expired almost at once.
        accessThroughTime.setTime(FMSDate.dateFromISO8601String(tokenResponse.authen_expires_on, new Date()));
        accountAccessThrough.set(accessThroughTime.getTimeInMillis());
        // A non-numeric alert_days makes parseInt throw, and nothing here catches it.
        accountAlertDays.set(Integer.parseInt(tokenResponse.alert_days));

        // An empty access token keeps the stored one. The id token is not touched by this
        // overload.
        if (!TextUtils.isEmpty(tokenResponse.access_token)) {
            setAuth0AccessToken(tokenResponse.access_token);
        }
        authMethod.set(authMeth);

        setAccountName(tokenResponse.account_id);
        setupAlertNotification();
    }

    public int getMaxGuestAccessAmount() {
        return 5;
    }

    public boolean isAccountExpired() {
        Calendar nowTime = Calendar.getInstance();
        long nowTimeMillisLong = nowTime.getTimeInMillis();
        long accessThroughLong = accountAccessThrough.get();
        // Inclusive: an access-through time equal to now already counts as expired.
        return accessThroughLong <= nowTimeMillisLong;
    }

    public void clearAlertNotifications(boolean removeShown) {
        if (removeShown) {
            setIsFirstAlertShown(false);
            setIsSecondAlertShown(false);
        }
        // Removes the notifications under all three ids. removeShown only decides whether the
        // shown flags are reset too.
        notificationHelper.deleteAlertNotifs(FIRST_ALERT_DAYS);
        notificationHelper.deleteAlertNotifs(SECOND_ALERT_DAYS);
        notificationHelper.deleteAlertNotifs(TEST_ALERT_ID);
    }

    public boolean isAlertNotifsExist(int daysLeft) {
        boolean isNeedToCreateAlerts = notificationHelper.isAlertNotifsExist(daysLeft);
        return isNeedToCreateAlerts;
    }

    public int accountAlertDays() {
        return accountAlertDays.get();
    }

    public boolean isNeedToShowAlert() {
        return isNeedToShowAlert.get();
    }

    public void setIsNeedToShowAlert(boolean isNeedToShowAlert) {
        this.isNeedToShowAlert.set(isNeedToShowAlert);
        FMSLog.d("NotificationHelper: isNeedToShowAlert is set to: " + isNeedToShowAlert);
    }

    public boolean isFirstAlertShown() {
        return isFirstAlertShown.get();
    }

    public void setIsFirstAlertShown(boolean isFirstAlertShown) {
        this.isFirstAlertShown.set(isFirstAlertShown);
        FMSLog.d("NotificationHelper: isFirstAlertShown is set to: " + isFirstAlertShown);
    }

    public boolean isSecondAlertShown() {
        return isSecondAlertShown.get();
    }

    public void setIsSecondAlertShown(boolean isSecondAlertShown) {
        this.isSecondAlertShown.set(isSecondAlertShown);
        FMSLog.d("NotificationHelper: isSecondAlertShown is set to: " + isSecondAlertShown);
    }


    public int accountAlertDaysSecond() {
        return SECOND_ALERT_DAYS;
    }

    public int accountAlertDaysFirst() {
        return FIRST_ALERT_DAYS;
    }

    public int getExpiredDaysLeft() {
        Calendar nowTime = Calendar.getInstance();
        long nowTimeMillisLong = nowTime.getTimeInMillis();
        long accessThroughLong = accountAccessThrough.get();
        long diffMilis = accessThroughLong - nowTimeMillisLong;
        // Integer division truncates toward zero. For example, 2.9 days left gives 2, and 1.5 days
        // past expiry gives -1.
        long daysLeft = diffMilis / (1000 * 60 * 60 * 24);
        return (int) daysLeft;
    }

    public int getGuestAccessAmountLeft() {
        return guestAccessAmountLeft.get();
    }

    public void setGuestAccessAmountLeft(int amount) {
        guestAccessAmountLeft.set(amount);
    }

    /**
     * Not a pure check: it may write the counter, setting it to the maximum the first time and
     * refilling it at a month change.
     */
    public boolean isGuestAccessAvailable() {

        if (!guestAccessAmountLeft.isSet()) {
            setGuestAccessMaxAmount();
        }

        resetGuestCountIfNewMonth();

        return getGuestAccessAmountLeft() > 0;
    }

    public void reduceGuestAccessByOne() {
        // The availability check comes first, so this path never takes the count below zero.
        if (isGuestAccessAvailable()) {
            guestAccessAmountLeft.set(getGuestAccessAmountLeft() - 1);
        }
    }

    /**
     * Applies only to guest accounts and compares the access-through time with now. For example,
     * month index 2 against month index 4 in the same year refills the count to 5. A later year
     * refills it regardless of month.
     */
    private void resetGuestCountIfNewMonth() {
        if (isItGuestAccessAccount()) {
            Calendar accountAccessStart = Calendar.getInstance();
            accountAccessStart.setTimeInMillis(accountAccessThrough.get());
            int accessStartYear = accountAccessStart.get(Calendar.YEAR);
            int accessStartMonth = accountAccessStart.get(Calendar.MONTH);

            Calendar nowCalendar = Calendar.getInstance();
            int nowYear = nowCalendar.get(Calendar.YEAR);
            int nowMonth = nowCalendar.get(Calendar.MONTH);
            if (nowYear > accessStartYear) { // cross year
                setGuestAccessMaxAmount();
            } else {
                if (nowMonth > accessStartMonth) {
                    setGuestAccessMaxAmount();
                }
            }
        }
    }

    private void setGuestAccessMaxAmount() {
        setGuestAccessAmountLeft(getMaxGuestAccessAmount());
    }

    public boolean isItGuestAccessAccount() {
        String storedAccountName = accountNamePref.get();
        // The comparison ignores case, so "GUEST_ACCESS" also counts as a guest account.
        return storedAccountName.equalsIgnoreCase(ACCOUNT_TYPE_KEY);
    }

    public long getGuestAccessTimeLeft() {
        // Becomes negative once the access-through time has passed.
        return accountAccessThrough.get() - System.currentTimeMillis();
    }


    /**
     * The whole minutes left, hours included: for 75 minutes left it gives "75". It returns null
     * once time is up.
     */
    public String getGuestAccessTimeInMinutesLeft() {
        String guestAccessTimeInMinutesLeftStr = null;
        long guestAccessTimeLeft = getGuestAccessTimeLeft();
        if (guestAccessTimeLeft > 0) {
            // toMinutes truncates, so with 30 seconds left this returns "0" rather than null.
            guestAccessTimeInMinutesLeftStr =
                    Long.toString(TimeUnit.MILLISECONDS.toMinutes(guestAccessTimeLeft));
        }
        return guestAccessTimeInMinutesLeftStr;
    }

    public boolean isAccountAlertExpiredShow() {
        return false;
    }

    public void setupAlarmForGuestAccessIfNeed() {
        // Schedules the alarm only for a guest whose session has not yet expired, and it fires at
        // the access-through time.
        if (isItGuestAccessAccount() && !isAccountExpired()) {
            setUpAlarm(accountAccessThrough.get());
        }
    }

    public void setUpAlarm(long whenTime) {
        int requestCode = 777;
        String requestCodeStr = Integer.toString(requestCode);
        Intent alarmIntent = new Intent(application.getApplicationContext(), BootCompletedReceiver.class);
        alarmIntent.setAction("ALERT_EXPIRED_ACTION");
        alarmIntent.putExtra("isAlertDialog", requestCodeStr);

        AlarmManager alarmMgr = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application,
            requestCode,
            alarmIntent,
            201326592);

        // Request code, action and receiver are the same every time, so this cancels any earlier
        // alarm before setting the new one, leaving at most one pending.
        alarmMgr.cancel(pendingIntent);

        // Ten minutes in seconds, turned into a 600000 ms window below. The alarm may fire
        // anywhere from whenTime to ten minutes after it.
        int interval = 60 * 10; // ten min window
        alarmMgr.setWindow(
            AlarmManager.RTC_WAKEUP,
            whenTime,
            interval * 1000,
            pendingIntent);
    }

    public boolean getIsGuestLogOut() { return isGuestLogOut.get(); }

    public void setIsGuestLogOut(boolean isGuestLogOut) { this.isGuestLogOut.set(isGuestLogOut);}

    public boolean isNeedToShowChangesFragment() {
        return isNeedToShowChangesFragment;
    }

    public void setNeedToShowChangesFragment(boolean needToShowChangesFragment) {
        isNeedToShowChangesFragment = needToShowChangesFragment;
    }

    public String getCustId() {
        String result;

        // A guest account reports the fixed "guest" value instead of its stored account name.
        if (isItGuestAccessAccount()) {
            result = kAuthMethodGuest;
        } else {
            result = accountNamePref.get();
        }

        return result;
    }
}
