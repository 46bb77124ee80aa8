/*
 * Reports the app's update status for display. It builds a version label, and it wraps the web
 * service's latest-version call in an Rx Observable that runs on the io scheduler and delivers on
 * the Android main thread. It also turns the stored last-update timestamp into a coarse "… ago"
 * message. The class is a singleton: getInstance lazily builds one from the data module's
 * last-update preference. Every constructor call also overwrites the shared instance, so the most
 * recently built object is the one getInstance returns.
 */
package com.syvirex.dmp.data.fragments.update;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.net.response.DMPAppVersionResponse;
import com.syvirex.dmp.updates.model.DMPService;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;

import java.util.Calendar;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DMPUpdateStatus {

    private static DMPUpdateStatus instance = null;

    DMPApplication application;
    String versionName;
    int versionCode;
    DMPLongPreference lastUpdateDateLong;

    public DMPUpdateStatus(DMPApplication application,
                           DMPLongPreference lastUpdateDateLong) {
        // Registering here means a directly constructed object also becomes the shared instance,
        // replacing any earlier one.
        instance = this;
        this.application = application;
        this.versionName = this.application.getVersionName();
        this.versionCode = this.application.getVersionCode();
        this.lastUpdateDateLong = lastUpdateDateLong;
    }

    public static DMPUpdateStatus getInstance() {
        if (null == DMPUpdateStatus.instance) {
            DMPLongPreference lastUpdateDatePreference = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
            instance = new DMPUpdateStatus(
                    DMPApplication.getInstance(), lastUpdateDatePreference);
        }
        return instance;
    }

    public Observable<DMPAppVersionResponse> createObserverForAppVersionStatus() {

        // The work is subscribed on Schedulers.io(), so the network call stays off the main
        // thread, and results and errors are observed on AndroidSchedulers.mainThread().
        return FMSWebservice.FMSWebservice(DMPService.class)
                .latestVersion(
                        FMSApplication.getInstance().getAppId())
                .subscribeOn(
                        Schedulers.io())
                .observeOn(
                        AndroidSchedulers.mainThread());
    }

    public String getAppVersion() {
        // For example, versionName "2.1" and versionCode 45 give "v. 2.1-45-R".
        return String.format("v. %s-%s-%s", versionName, versionCode, "R");
    }

    public String getLastUpdateDateMsg() {
        final int MILLIS_IN_A_SECOND = 1000;
        final int SECONDS_IN_A_MINUTE = 60;
        final int MINUTES_IN_AN_HOUR = 60;
        final int HOURS_IN_A_DAY = 24;
        String msg = "";
        long lastUpdateDateLong = this.lastUpdateDateLong.get();
        long currentDateLong = Calendar.getInstance().getTimeInMillis();

        // The difference is converted to whole seconds and then split into days, leftover hours
        // and leftover minutes. For example, 93,784,000 ms becomes 93,784 s, which is 1 day
        // (86,400 s) with 7,384 s left. That remainder is 2 hours (7,200 s) with 184 s left, which
        // is 3 minutes.
        long diff = (currentDateLong - lastUpdateDateLong) / MILLIS_IN_A_SECOND;
        long diffInDays = diff / (SECONDS_IN_A_MINUTE * MINUTES_IN_AN_HOUR * HOURS_IN_A_DAY);
        diff -= diffInDays * (SECONDS_IN_A_MINUTE * MINUTES_IN_AN_HOUR * HOURS_IN_A_DAY);
        long diffInHours = diff / (SECONDS_IN_A_MINUTE * MINUTES_IN_AN_HOUR);
        diff -= diffInHours * (SECONDS_IN_A_MINUTE * MINUTES_IN_AN_HOUR);
        long diffInMinutes = diff / SECONDS_IN_A_MINUTE;

        // Only whole days are shown once a day has passed. Below that, 0 h 0 min gives "less than
        // a minute", 0 h 7 min gives "a few minutes", 0 h 25 min gives "less than an hour", 3 h
        // gives "a few hours" and 8 h gives "less than a day".
        if (diffInDays == 0) {
            if (diffInHours == 0) {
                if (diffInMinutes == 0)
                    msg = "less than a minute";
                else if (diffInMinutes < 10) {
                    msg = "a few minutes";
                } else msg = "less than an hour";
            } else if (diffInHours < 6)
                msg = "a few hours";
            else
                msg = "less than a day";
        } else {
            String days;
            // Width 1 means no padding, and the plural "s" is added only above one day, so 1 gives
            // "1 day ago" and 3 gives "3 days ago".
            days = String.format("%1d day", diffInDays);
            if (diffInDays > 1) days += "s";
            msg = days;
        }

        return msg.trim() + " ago";
    }

    /**
     * A stored value of zero or below counts as no update yet. Callers should check this before
     * getLastUpdateDateMsg, because a zero timestamp would produce a day count measured from the
     * epoch.
     */
    public boolean isUpdateWasHappen() {
        return lastUpdateDateLong.get() > 0;
    }

    public String getUpdateStatusMessageWasNeverHappen() {
        return application.getString(R.string.upd_content_update_status_never);
    }
}
