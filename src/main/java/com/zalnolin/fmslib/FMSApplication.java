/*
 * Base Android application class. Its onCreate installs a crash recorder, reads version and label
 * information, sets the log tag, lets the subclass register receivers, logs build and device
 * details and starts Firebase messaging. It keeps a static instance that getInstance returns once
 * onCreate has run. It implements the activity lifecycle callbacks, counting resumed, paused,
 * started and stopped activities and turning those counts into foreground and background
 * transitions that call overridable hooks and add analytics entries. A crash is remembered through
 * a preference flag that the next launch reads and then clears.
 */
package com.zalnolin.fmslib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.OkHttpClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class for Android applications using FMSLib.
 */
public abstract class FMSApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set in onCreate; before that it is null, and getInstance turns that into an exception.
     */
    private static FMSApplication instance = null;
    /**
     * Replaced with getAppId() during onCreate, so a tag set earlier through setAppLogTag does not
     * survive startup.
     */
    public static String APP_LOG_TAG = "";
    public static void setAppLogTag(String tag)
    {
        APP_LOG_TAG = tag;
    }

    /**
     * True when the previous run's crash handler stored the preference flag; it is read once in
     * onCreate.
     */
    private boolean applicationDidCrash;

    public static FMSApplication getInstance() {
        if (instance == null) {
            throw new RuntimeException ("FMSApplication.getInstance returned null. Did you forget to derive your Application class from FMSApplication?");
        }
        return instance;
    }

    public boolean applicationDidCrash() {
        return applicationDidCrash;
    }

    private static final String kFMSApplication = "FMSApplication";
    private static final String kApplicationDidCrash = "applicationDidCrash";

    /**
     * Empty hook, called from onActivityResumed when the computed importance changes to
     * foreground.
     */
    protected void applicationDidEnterForeground()
    {
    }

    /**
     * Empty hook, called from the delayed check in onActivityPaused when importance reads
     * background.
     */
    protected void applicationDidEnterBackground()
    {
    }

    /**
     * Holds the handler that was the default before onCreate; each crash is passed on to it after
     * being recorded.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Setup uncaught exception handler.
        Thread.UncaughtExceptionHandler handler = (thread, e) -> {
            // Records the crash before delegating: it logs the stack trace, sends it with the
            // message as an UncaughtException analytics entry, and sets the flag that the next
            // onCreate reads.
            FMSLog.e("crash message: " ,e);
            Map<String, String> eventArguments = new LinkedHashMap<String, String>();
            eventArguments.put("Error message", e.getMessage());
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            FMSLog.e(stacktrace);
            eventArguments.put("Error StackTrace",stacktrace);
            FMSAnalyticsManager.addEntry("UncaughtException", eventArguments);
            FMSPreferences.setPreferenceBoolean(kFMSApplication, kApplicationDidCrash, true);

            // Passing the exception on lets the earlier handler, if there is one, still run after
            // the record is written.
            if(defaultUEH != null) {
                defaultUEH.uncaughtException(thread, e);
            }
        };
        // Read before the new handler is installed, so the chain points at the earlier handler and
        // not back at this one.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Setup this application as the global context and default instance.
        instance = this;

        // Detect resource leaks.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy());
        // Built from the current VM policy, so checks that are already on stay on; this adds
        // detection of closeable objects that are never closed.
        builder.detectLeakedClosableObjects();
        StrictMode.setVmPolicy(builder.build());

        // Ask package manager for the application's info.
        final PackageManager pm = getPackageManager();
        String pkgName = getPackageName();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            versionName = pkgInfo.versionName;
            versionCode = pkgInfo.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
            // If the package lookup fails, the version name and code fall back to "0" and 0, so
            // the version strings built later still form.
            versionName = "0";
            versionCode = 0;
        }

        // Ask Android Framework for application name.
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used
        // in place of a resource lookup.
        appName = (stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId));

        // Setup logging.
        APP_LOG_TAG = getAppId();

        // Listen for changes to application state.
        registerLocalBroadcastReceivers();

        FMSLog.i("Application [" + this.getAppId() + "] starting");
        FMSLog.i("Application commit id: " + getGitCommit());
        FMSLog.i("Application build date: " + BuildConfig.BUILD_DATE);
        FMSLog.i("Application build configuration: " + getBuildType());
        FMSLog.i("Application version: " + getFullVersionInfo());
        FMSLog.i("System name: Android");
        FMSLog.i("System version: " + Build.VERSION.RELEASE);
        FMSLog.i("Device model: " + Build.MODEL);
        FMSLog.i("Device interface idiom: " + FMSDevice.getDeviceClass());
        FMSLog.i("Device vendor identifier: " + FMSDevice.getSubscriptionId());

        // Setup Firebase and push notifications.
        FirebaseApp.initializeApp(this);
        // Runs after FirebaseApp.initializeApp, because Firebase needs the default app to exist
        // before its other services are used.
        FMSFirebaseMessagingService.register();

        //check if Application is come back after crash or not
        applicationDidCrash = FMSPreferences.preferenceBoolean(kFMSApplication,kApplicationDidCrash);
        // The flag is removed right after it is read, so only the first launch after a crash sees
        // true.
        FMSPreferences.removePreference(kFMSApplication, kApplicationDidCrash);
        if (applicationDidCrash) {
            FMSLog.i("Restarting after a crash.");
        }
    }

    /**
     * Called during onCreate after the log tag is set and before Firebase starts.
     */
    abstract public void registerLocalBroadcastReceivers();
    abstract public String getBuildType();
    abstract public String getGitCommit();
    abstract public JSONObject getPushNotificationAppData();
    abstract public JSONObject getAdditionalTelemetryInformation();
    abstract public String getApplicationFLAVOR();

    /**
     * Builds appId/versionName-versionCode (Android release) from the values read in onCreate.
     */
    public String getUserAgentString() {
        String userAgent = getAppId() + "/" +
                getVersionName() + "-" + getVersionCode() +
                " (Android " + Build.VERSION.RELEASE + ")";
        return userAgent;
    }


    public FMSEnterFeedbackDialogFragment getEnterFeedbackDialogFragment() {
        return new FMSEnterFeedbackDialogFragment();
    }

    public Collection<FMSFeedbackAttachment> getFeedbackAttachments() {
        return new ArrayList<>();
    }

    // Listen for changes application state.
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // We don't need to do any one-time initialization for every activity created.
    }
    /**
     * These counters only grow. Comparing them in pairs, resumed against paused and started
     * against stopped, tells whether any activity is currently resumed or visible.
     */
    private int resumed;
    private int paused;
    private int started;
    private int stopped;
    /**
     * Starts at 0, which matches neither importance constant used here, so the first resume always
     * reports foreground.
     */
    private int lastApplicationState;
    @Override public void onActivityResumed(Activity activity) {
        ++resumed;
        // Example: the first activity resumes with resumed 1 and paused 0, which gives foreground;
        // that differs from lastApplicationState, so it is reported. Moving from activity A to B
        // pauses A (paused 1) and then resumes B (resumed 2); the state is still foreground and
        // already recorded, so nothing is reported again.
        int newApplicationState = getApplicationImportance();
        if (((newApplicationState == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) && (newApplicationState != lastApplicationState)) {
            FMSLog.i("APPLICATION IN STATE: IMPORTANCE_FOREGROUND");
            lastApplicationState = newApplicationState;
            FMSAnalyticsManager.addEntry("FMSApplicationDidBecomeActiveNotification");
            applicationDidEnterForeground();
        }
    }
    @Override public void onActivityPaused(Activity activity) {
        // The importance is checked after a delay, so that switching from one activity to
        // another does not report the application as gone to the background.
        ++paused;
        // Handler binds to the calling thread's looper, which here is the main thread that runs
        // lifecycle callbacks. Example: pressing Home leaves resumed equal to paused, so after 500
        // ms importance reads background and is reported; if another activity resumes within the
        // delay, resumed exceeds paused and the check does nothing. Unlike the resume path, this
        // check does not compare against lastApplicationState.
        new Handler().postDelayed(() -> {
            int newApplicationState = getApplicationImportance();
            if (((newApplicationState == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND))) {
                lastApplicationState = newApplicationState;
                FMSLog.i("APPLICATION IN STATE: IMPORTANCE_BACKGROUND");
                FMSAnalyticsManager.addEntry("FMSApplicationWillResignActiveNotification");
                applicationDidEnterBackground();
            }
        }, 500);
        // Logged at pause time, before the delayed check runs, so it reflects the counts just
        // after this pause.
        FMSLog.i("application is in foreground: " + (resumed > paused));
    }

    @Override public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override public void onActivityStopped(Activity activity) {
        ++stopped;
        // Compares started against stopped, the same test that isApplicationVisible uses.
        FMSLog.i("test: application is visible: " + (started > stopped));
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // We don't need to do any work when the activity saves state.
    }

    @Override public void onActivityDestroyed(Activity activity) {
        // We don't need to do any cleanup or teardown for every activity destroyed.
    }

    public boolean isApplicationVisible() {
        return (started > stopped);
    }

    public boolean isApplicationInForeground() {
        return (resumed > paused);
    }

    // Derives the application importance from the counts of resumed and paused activities.
    protected int getApplicationImportance()
    {
        int app = -1;
        // Equal counts mean no activity is resumed. When paused exceeds resumed, -1 is returned,
        // which matches neither constant the callers test for.
        if (paused == resumed) app = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        else if (resumed > paused) app = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        FMSLog.d("getApplicationImportance app:" + app);
        return app;
    }

    public String getFullVersionInfo()
    {
        // Produces name-code / commit [X], where X is the D, R or ? that getShortBuildType
        // returns.
        return getVersionName() + "-" + getVersionCode() + " / " + getGitCommit() + " [" + getShortBuildType() + "]";
    }

    public String getShortBuildType()
    {
        String buildType = getBuildType();
        // Matching ignores case, so "Release" gives R; any build type other than debug or release
        // gives ?.
        if (buildType.equalsIgnoreCase("debug")) {
            return "D";
        } else if (buildType.equalsIgnoreCase("release")) {
            return "R";
        } else {
            return "?";
        }
    }

    private String versionName;
    public String getVersionName()
    {
        return versionName;
    }

    private int versionCode;
    public int getVersionCode()
    {
        return versionCode;
    }

    public String getAppId()
    {
        String appId = getString(R.string.fms_appid);
        if (appId.equals("FIXME")) throw new RuntimeException("You need to override R.string.fms_appid or FMSApplication.getAppId().");
        return appId;
    }

   private String appName;
    public String getAppName() {
        return appName;
    }

    /**
     * @return string URL for registering device for push notifications.
     */
    public String getNotificationsListURL()
    {
        String contentURL = new Uri.Builder().scheme(FMSWebservice.FMSWebserviceProtocol())
                .authority(FMSWebservice.FMSWebserviceHostname())
                .appendPath("notifications")
                .appendPath(getAppId())
                .appendPath("1")
                .appendPath("register")
                .build()
                .toString();
        return(contentURL);
    }

    public Uri getNotificationsRegistrationURL() {
        Uri registrationURL = new Uri.Builder().scheme(FMSWebservice.FMSWebserviceProtocol())
                .authority(FMSWebservice.FMSWebserviceHostname())
                .appendPath("notifications")
                .appendPath(getAppId())
                .appendPath("1")
                .appendPath("register")
                .build();
        return(registrationURL);
    }

    public boolean applicationDidHandleNotification(RemoteMessage remoteMessage) {
        // Logs each data key and value at debug level, then reports the message as not handled by
        // returning false.
        Map<String, String> data = remoteMessage.getData();
        if (!data.isEmpty()) {
            for (String key : data.keySet()) {
                String value = data.get(key);
                FMSLog.d( key + " -> " + value);
            }
        }

        boolean applicationHandled = false;

        return(applicationHandled);
    }

    private OkHttpClient sharedHttpClient;
    public OkHttpClient sharedHttpClient()
    {
        // Created on the first call and reused afterwards, so every caller shares one client and
        // its connection pool.
        if (sharedHttpClient == null)  sharedHttpClient = FMSWebservice.newOkHttpClient();
        return sharedHttpClient;
    }
}
