/*
 * Sets up the app process and holds the account-scoped state that the rest of the app reads. On
 * creation it configures crash reporting and moves content from the older layout with no content
 * id. It then loads the preference handles, wipes local data on the first run if a resource flag
 * asks for it, and copies a bundled script into each content id's database folder.
 * accountNameDidChange is the central reset: it clears the cached profiles, content ids, custom
 * documents and exclusions, reads them again from the access and id tokens, configures analytics,
 * and starts update checks and history sync. The network getters share one pattern: read a JSON
 * cache in the per-customer cache directory, then fetch on a new thread that replaces the field
 * and the cache file, joining that thread only when no cached copy exists.
 */
package com.syvirex.dmp;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.syvirex.dmp.data.DHACustomSkill;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.DMPProfileIdentifier;
import com.syvirex.dmp.data.DMPStandardTopicNote;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.bookmark.DMPHistoryStorage;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.network.DMPNetworkHelper;
import com.syvirex.dmp.utils.notification.BootCompletedReceiver;
import com.syvirex.dmp.utils.notification.DMPChangesNotifier;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.analytics.FMSTelemetryAnalyticsConsumer;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.plugins.RxJavaErrorHandler;
import rx.plugins.RxJavaPlugins;

public class DMPApplication extends FMSApplication {
    /**
     * Content ids the current account may open, with the default id first. Null means stale:
     * getContentIds rebuilds it on its next call, and accountNameDidChange and setSelectedProfile
     * null it to force that.
     */
    private LinkedHashSet<String> contentIds;

    /**
     * Returns the base class's instance cast to this type, so it only works when this class is the
     * application running in the process.
     */
    public static DMPApplication getInstance() {
        return (DMPApplication) FMSApplication.getInstance();
    }

    // region Booleans
    DMPBooleanPreference recentUpdateNotifications;
    /**
     * Every preference handle below is assigned in onCreate from DMPDataModule and is null before
     * that.
     */
    DMPBooleanPreference needsToShowInstallOptions;
    /**
     * Set only after the first-run block in onCreate completes, so the logout and optional reset
     * happen on one launch only.
     */
    DMPBooleanPreference hasRunDynaMed_3_6_2_Before;

    /**
     * Set to true by the first-run reset, so the first update after a wipe downloads everything.
     */
    DMPBooleanPreference forceFullDownloadNextUpdate;
    DMPBooleanPreference updateDataDone;
    // endregion
    // region Longs
    DMPLongPreference lastUpdateCheckCall;
    /**
     * Both long preferences are put back to 0 by the first-run reset.
     */
    DMPLongPreference lastUpdateDateLong;
    // endregion
    // region Ints
    DMPIntPreference currentOperatingMode;
    DMPIntPreference newOperatingMode;
    /**
     * Reset to 0 by the first-run reset, along with the operating mode preferences.
     */
    DMPIntPreference localAssetCategories;
    /**
     * Applied as the AppCompat default night mode at the end of onCreate, and only when the
     * dark-mode resource flag is true.
     */
    DMPIntPreference nightMode;
    // endregion

    DMPAccountHelper accountHelper;
    DMPStorageHelper storageHelper;
    DeviceInfo deviceInfo;
    /**
     * A stored value with a plain getter and setter; nothing else in this class reads it.
     */
    private int systemDarkMode;
    /**
     * Loaded once from the string array resource and kept for the life of the process. Unlike
     * contentIds, account changes never clear it.
     */
    private Set<String> validContentIds;

    /**
     * Moves data stored under the empty content id into the paths of the default content id: the
     * main database, the changes database and every asset category folder. It acts only when the
     * old database file exists, so once the move is done later launches skip it.
     */
    private void migratePreDMP3_4Content() {
        String defaultContentId = getDefaultContentId();
        DMPDatabaseHelper oldHelper = DMPDatabaseHelper.getInstanceForContentId("");
        File oldDb = oldHelper.getFileToDb();

        if (oldDb.exists()) {
            DMPDatabaseHelper newHelper =
                    DMPDatabaseHelper.getInstanceForContentId(defaultContentId);
            oldDb.renameTo(newHelper.getFileToDb());
            oldHelper.getFileToChangesDb().renameTo(newHelper.getFileToChangesDb());

            DMPStorageHelper helper = DMPStorageHelper.getInstance();
            for (AssetCategories category : AssetCategories.values()) {
                File oldFolder = helper.getCategoryFolderForContentId("", category);
                File newFolder = helper.getCategoryFolderForContentId(defaultContentId, category);
                oldFolder.renameTo(newFolder);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set Sentry
        SentryAndroid.init(this, options -> {
            options.setDsn(getString(R.string.dmp_sentry_dsn));
            options.setDiagnosticLevel(SentryLevel.DEBUG);
            // Slashes are removed from the full version string before it is used as the release
            // name.
            options.setRelease(getFullVersionInfo().replaceAll("/", ""));
            options.setDebug(false);
            options.setEnvironment("live");
            options.setSampleRate(0.1);// to send the 10% of the errors
            options.setTraceSampling(true);
            options.setTracesSampleRate(0.1);
            options.setEnableAutoSessionTracking(true);
            options.setMaxRequestBodySize(SentryOptions.RequestSize.SMALL);
        });

        // Must run before anything opens databases under the default content id, because it moves
        // the old files into exactly those paths.
        migratePreDMP3_4Content();

        // Every preference handle is assigned here. Methods that read them, such as
        // getAdditionalTelemetryInformation, assume onCreate has already run.
        DMPDataModule dataModule = DMPDataModule.getInstance();
        currentOperatingMode = dataModule.provideCurrentOperatingMode();
        recentUpdateNotifications = dataModule.provideRecentUpdateNotifications();
        accountHelper = DMPAccountHelper.getInstance();
        needsToShowInstallOptions = dataModule.provideIsNeedToShowInstallOptions();
        hasRunDynaMed_3_6_2_Before = dataModule.provideHasRunDynaMed_3_6_2_Before();
        lastUpdateCheckCall = dataModule.provideLastUpdateCheckCall();
        lastUpdateDateLong = dataModule.provideLastUpdateDatePreferences();
        newOperatingMode = dataModule.provideNewOperatingMode();
        forceFullDownloadNextUpdate = dataModule.provideForceFullDownloadNextUpdatePreferences();
        localAssetCategories = dataModule.provideLocalAssetCategories();
        updateDataDone = dataModule.provideUpdateDataDone();
        nightMode = DMPDataModule.getInstance().provideNightMode();
        storageHelper = DMPStorageHelper.getInstance();
        deviceInfo = DeviceInfo.getInstance();

        setAppLogTag(getPackageName());
        // Each error that reaches RxJava's plugin hook is printed before the default handling
        // runs.
        RxJavaPlugins.getInstance().registerErrorHandler(new RxJavaErrorHandler() {
            @Override
            public void handleError(Throwable e) {
                e.printStackTrace();
                super.handleError(e);
            }
        });

        // The flag is set last, so if the process dies partway through, the logout and reset run
        // again on the next launch.
        if (!hasRunDynaMed_3_6_2_Before.get()) {
            FMSLog.v("firstRun — logging out");
            accountHelper.makeLogOut();

            // Deletes each content id's database and all of its asset category folders. It then
            // puts the preferences back to their initial values, so the install options show again
            // and the next update is a full download.
            if (getResources().getBoolean(R.bool.dmp_reset_on_first_run)) {
                FMSLog.v("resetOnFirstRun");

                for (String contentId : getContentIds()) {
                    DMPDatabaseHelper dbHelper =
                            DMPDatabaseHelper.getInstanceForContentId(contentId);
                    File dbFile = dbHelper.getFileToDb();
                    dbFile.delete();

                    for (AssetCategories category : AssetCategories.values()) {
                        File folder =
                                storageHelper.getCategoryFolderForContentId(contentId, category);
                        FMSFile.deleteFiles(folder);
                    }
                }

                needsToShowInstallOptions.set(true);
                currentOperatingMode.set(DMPOperatingMode.UNKNOWN);
                newOperatingMode.set(DMPOperatingMode.UNKNOWN);
                lastUpdateCheckCall.set(0L);
                lastUpdateDateLong.set(0L);
                localAssetCategories.set(0);
                forceFullDownloadNextUpdate.set(true);
                updateDataDone.set(false);
            }

            hasRunDynaMed_3_6_2_Before.set(true);
        }

        FMSAnalyticsManager.getInstance().register(new FMSTelemetryAnalyticsConsumer());

        // Runs before asset extraction. It removes only files with timestamp names, so the
        // dmpsupport.js copied next is not touched.
        cleanupOldIncrementals();

        for (String contentId : getContentIds()) {
            FMSLog.v("Extracting assets for " + contentId);
            extractAssetsForContentId(contentId);
        }

        FMSLog.v("calling accountNameDidChange");
        // Loads profiles, content ids and cached documents for the stored account, then starts the
        // update check and history sync.
        accountNameDidChange();

        DMPCloudinaryHelper.update();

        // Without dark-mode support the app is forced to light mode, whatever the stored
        // preference says.
        if (getResources().getBoolean(R.bool.dmp_supports_dark_mode)) {
            AppCompatDelegate.setDefaultNightMode(nightMode.get());
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Copies the bundled dmpsupport.js into the content id's database folder, replacing any
     * earlier copy on every launch. Any exception, for example from a missing folder, is
     * swallowed, and the method returns without a copy.
     */
    private void extractAssetsForContentId(String contentId) {
        try {
            DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
            File databaseFolder = storageHelper.getDatabaseFolderForContentId(contentId);
            File file = new File(databaseFolder, "dmpsupport.js");
            FileOutputStream out = new FileOutputStream(file);
            InputStream in =
                FMSFile.inputStreamForURL(Uri.parse("file:///android_asset/files/dmpsupport.js"));
            FMSFile.copyStream(in, out);

            in.close();
        } catch (Exception e) {
        }
    }

    @Override
    public Collection<FMSFeedbackAttachment> getFeedbackAttachments() {
        return deviceInfo.getFeedbackAttachments();
    }

    @Override
    public String getAppId() {
        return getPackageName();
    }

    @Override
    public JSONObject getAdditionalTelemetryInformation() {
        // The stored int is turned into an operating mode through operatingModeWithOrdinal and
        // then into its string name.
        int operatingMode =
            DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get());

        JSONObject extensionData = new JSONObject();
        try {
            extensionData
                .put("storage-option", DMPOperatingMode.modeToString(operatingMode));
            extensionData.put("recent-update-notify", recentUpdateNotifications.get() ? "on" : "off");

            // custid is added only when it is non-empty. Any exception is printed, and the object
            // built up to that point is still returned.
            String custid = accountHelper.getCustId();
            if (!TextUtils.isEmpty(custid)) {
                extensionData.put("custid", custid);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return extensionData;
    }

    @Override
    public void registerLocalBroadcastReceivers() {
        // LocalBroadcastManager delivers only intents sent through it inside this process, so this
        // receiver sees ACTION_BOOT_COMPLETED only when something in the app broadcasts it
        // locally.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(new BootCompletedReceiver(),
                        new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Override
    public String getNotificationsListURL() {
        return DMPNetworkHelper.getNotificationUrl();
    }

    @Override
    public String getApplicationFLAVOR() {
        return "production";
    }

    @Override
    public String getGitCommit() {
        return BuildConfig.GIT_SHA;
    }

    @Override
    public String getBuildType() {
        return BuildConfig.BUILD_TYPE;
    }

    @Override
    public JSONObject getPushNotificationAppData() {
        return null;
    }

    @Override
    public boolean applicationDidHandleNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Every payload entry is logged at debug level before the dispatch below.
        if (!data.isEmpty()) {
            for (String key : data.keySet()) {
                FMSLog.d(key + " -> " + data.get(key));
            }
        }

        // A category of "changes" makes each content id's notifier post its change notice, and
        // "content" starts an update check; both return true. A missing or different category
        // returns false.
        String category = data.get("category");
        if (category != null) {
            if ("changes".equals(category)) {
                for (String contentId : getContentIds()) {
                    DMPChangesNotifier notifier =
                            DMPChangesNotifier.getInstanceForContentId(contentId);
                    notifier.notifyChanges(DMPApplication.this);
                }

                return true;
            } else if ("content".equals(category)) {
                DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();
                updateHelper.checkForUpdates();

                return true;
            }
        }

        return false;
    }

    /**
     * Decoded from the access token by getProfiles and kept until accountNameDidChange nulls it.
     */
    private Set<JsonObject> currentProfiles = null;
    /**
     * The profile the app acts for. Its profNumber is sent as the selected-location header, and
     * its custId names the user cache directory.
     */
    private JsonObject selectedProfile = null;

    /**
     * Rebuilds all account-scoped state. The caches are nulled first so each getter below reads
     * the new tokens. Because contentIds is nulled before the loop, the zipped cache asset is
     * removed for the content ids of the current token. The selected profile comes from the access
     * token. The analytics user id comes from the id token and stays null when there is no id
     * token. The update check, the loads of custom documents and exclusions, and history sync run
     * last, once the profile and its headers are in place.
     */
    public void accountNameDidChange() {
        DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();
        customDocuments = null;
        categoryExclusions = null;
        currentProfiles = null;
        selectedProfile = null;
        contentIds = null;

        for (String contentId : getContentIds()) {
            DMPUpdateHelper.removeZippedAssetForContentId(
                AssetCategories.AssetCategoryCache.getName(), contentId);
        }

        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();

        String authAccessToken = accountHelper.getAuth0AccessToken();
        DMPJWT token = new DMPJWT(authAccessToken);

        selectedProfile = token.getSelectedProfile();
        // selectedProfile already holds this same object, so setSelectedProfile compares the
        // profile's identifier with itself.
        if (selectedProfile != null) {
            setSelectedProfile(selectedProfile);
        }

        accountHelper = DMPAccountHelper.getInstance();

        String syvirexPuaId = null;
        String authIdToken = accountHelper.getAuth0IdToken();
        if (!TextUtils.isEmpty(authIdToken)) {
            DMPJWT idToken = new DMPJWT(authIdToken);

            syvirexPuaId = idToken.getUserId();
            FMSLog.i("syvirex_pua_id is " + syvirexPuaId);
        }

        // Runs only when the analytics resource flag is on. Any exception inside is swallowed, so
        // the account change still goes on to the update check.
        if (getResources().getBoolean(R.bool.dmp_supports_amplitude)) {
            try {
                String projectToken = getString(R.string.dmp_amplitude_api_key);
                AmplitudeClient amplitudeClient = Amplitude.getInstance();
                amplitudeClient.initialize(this, projectToken, syvirexPuaId);
                amplitudeClient.setUserId(syvirexPuaId);
                String amplitudeServerUrl = getString(R.string.dmp_amplitude_server_url);
                amplitudeClient.setServerUrl(amplitudeServerUrl);

                JSONObject userProperties = new JSONObject();
                // The profile ids become user properties only when a profile is selected;
                // otherwise only the auth method is sent.
                if (selectedProfile != null) {
                    DMPProfileIdentifier identifier =
                        profileIdentifierForProfile(selectedProfile);
                    userProperties.put("cust_id", identifier.getCustId());
                    userProperties.put("customer_ID", identifier.getCustId());
                    userProperties.put("group_id", identifier.getGroupId());
                    userProperties.put("profile_id", identifier.getProfileId());
                    userProperties.put("interface_id",
                        getString(R.string.dmp_amplitude_interface_id));
                }

                String authMethodPrimary = accountHelper.getAuthMethod();
                // For pua sign-ins the primary and secondary auth methods come from the access
                // token. For guests, cust_id and customer_ID are put as null, which org.json
                // treats as removing the key, so a guest sends no customer id even when the
                // profile block above set one.
                if (authMethodPrimary.equals("pua")) {
                    authMethodPrimary = token.getAuthMethodPrimary();

                    String authMethodSecondary = token.getAuthMethodSecondary();
                    if (authMethodSecondary != null) {
                        userProperties.put("auth_method_secondary", authMethodSecondary);
                    }
                } else if (authMethodPrimary.equals("guest")) {
                    userProperties.put("cust_id", null);
                    userProperties.put("customer_ID", null);
                }
                userProperties.put("auth_method_primary", authMethodPrimary);

                // Clearing first drops the properties of the previous account before the new set
                // is sent.
                amplitudeClient.clearUserProperties();
                amplitudeClient.setUserProperties(userProperties);

                // Records the auth method as an info breadcrumb, so later crash reports show how
                // the user signed in.
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setLevel(SentryLevel.INFO);
                breadcrumb.setCategory("auth");
                breadcrumb.setMessage("Auth with method: " + authMethodPrimary + ".");
                Sentry.addBreadcrumb(breadcrumb);
            } catch (Exception ignored) {
            }
        }

        FMSLog.v("accountNameDidChange: checking for updates");
        updateHelper.checkForUpdates();

        getCustomDocuments();
        getCategoryExclusions();

        DMPHistoryStorage.getInstance().pushAndPull();
    }

    /**
     * Returns the first element in the iteration order of the profile set, or null when the set is
     * empty.
     */
    public JsonObject firstProfile() {
        Set<JsonObject> profiles = getProfiles();
        for (JsonObject profile : profiles) {
            return profile;
        }

        return null;
    }

    /**
     * Gson's get returns null for a missing key, and calling getAsString on that throws. Every
     * profile passed in must therefore carry custId, groupId and profileId.
     */
    public DMPProfileIdentifier profileIdentifierForProfile(JsonObject profile) {
        JsonElement custIdElement = profile.get("custId");
        JsonElement groupIdElement = profile.get("groupId");
        JsonElement profileIdElement = profile.get("profileId");

        return new DMPProfileIdentifier(custIdElement.getAsString(), groupIdElement.getAsString(),
            profileIdElement.getAsString());
    }

    /**
     * Throws if the profile has no profNumber key, for the same reason as
     * profileIdentifierForProfile.
     */
    public String profNumberForProfile(JsonObject profile) {
        JsonElement profNumberElement = profile.get("profNumber");
        return profNumberElement.getAsString();
    }

    public JsonObject getSelectedProfile() {
        return selectedProfile;
    }

    /**
     * A profile with a different identifier replaces the selection and rebuilds all account state
     * through accountNameDidChange. The same identifier only forces getContentIds to recompute.
     * The current selection is read first, so it must be non-null.
     */
    public void setSelectedProfile(JsonObject newSelectedProfile) {
        DMPProfileIdentifier currentIdentifier =
            profileIdentifierForProfile(selectedProfile);
        DMPProfileIdentifier newIdentifier = profileIdentifierForProfile(newSelectedProfile);
        if (!newIdentifier.equals(currentIdentifier)) {
            selectedProfile = newSelectedProfile;
            contentIds = null;
            accountNameDidChange();
        } else {
            contentIds = null;
            getContentIds();
        }
    }

    /**
     * Returns each distinct custId in profile iteration order. For profiles with custIds A, B, A,
     * the result is [A, B].
     */
    public String[] getCustIds() {
        Set<JsonObject> profiles = getProfiles();

        Set<String> customerIds = new LinkedHashSet<>();
        for (JsonObject profile : profiles) {
            JsonElement custIdElement = profile.get("custId");
            customerIds.add(custIdElement.getAsString());
        }

        return customerIds.toArray(new String[0]);
    }

    /**
     * Decodes the access token only on the first call. Later calls return the same set until
     * accountNameDidChange nulls it.
     */
    public Set<JsonObject> getProfiles() {
        if (currentProfiles == null) {
            DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
            String authAccessToken = accountHelper.getAuth0AccessToken();
            DMPJWT token = new DMPJWT(authAccessToken);
            currentProfiles = token.getProfiles();
        }

        return currentProfiles;
    }

    /**
     * Null when no profile is selected. The request builders that check for an empty value then
     * leave the selected-location header off.
     */
    public String getProfNumber() {
        String profNumber = null;
        if (selectedProfile != null) {
            profNumber = profNumberForProfile(selectedProfile);
        }

        return profNumber;
    }

    /**
     * Resolves files/<default content id>/cache_<custId>. With custId 123 that is cache_123, and
     * with no selected profile it is cache_unknown, so cached data is kept per customer.
     */
    private File getUserCacheDirectory() {
        String custId = "unknown";
        JsonObject selectedProfile = getSelectedProfile();
        if (selectedProfile != null) {
            DMPProfileIdentifier profileId =
                profileIdentifierForProfile(selectedProfile);
            custId = profileId.getCustId();
        }

        File baseContentFolder = new File(getFilesDir(), getDefaultContentId());
        File userCache = new File(baseContentFolder, "cache_" + custId);

        // A plain file at that path is deleted first so that mkdirs can create the directory.
        if (userCache.exists() && !userCache.isDirectory()) {
            userCache.delete();
        }

        if (!userCache.exists()) {
            userCache.mkdirs();
        }

        return userCache;
    }

    /**
     * Ids of articles to exclude. It is volatile because the fetch thread replaces it while
     * readers may be on other threads. It is null until getCategoryExclusions first runs after an
     * account change.
     */
    volatile HashSet<String> categoryExclusions;

    /**
     * Returns without a request when offline, when there is no access token, or when the URL is
     * empty. Only the request is built under the lock; the call runs on a new thread that is never
     * joined. The caller therefore sees the result only on a later getCategoryExclusions call. Ids
     * are read from items[].article.id and saved as {"exclusions": [...]}, the form
     * getCategoryExclusions parses.
     */
    private synchronized void fetchCategoryExclusions(String urlString) {
        if (!FMSUtils.isOnline()) {
            return;
        }

        String authAccessToken = accountHelper.getAuth0AccessToken();
        if (authAccessToken == null) {
            return;
        }

        if (urlString.isEmpty()) {
            return;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(urlString);
        builder.addHeader("Authorization", "Bearer " + authAccessToken);
        String profNumber = getProfNumber();
        if (!TextUtils.isEmpty(profNumber)) {
            builder.addHeader("x-eis-selected-location", profNumber);
        }
        builder.get();
        Request req = builder.build();

        OkHttpClient client = sharedHttpClient();
        new Thread(() -> {
            try {
                Response response = client.newCall(req).execute();
                String responseText = response.body().string();
                // A response with a non-2xx status leaves both the field and the cache file
                // unchanged.
                if (response.isSuccessful()) {
                    JSONObject dataJSON = new JSONObject(responseText);
                    JSONArray dataItems = dataJSON.getJSONArray("items");

                    // The set is filled before it is assigned, so a reader on another thread sees
                    // either the old set or the whole new one.
                    HashSet<String> exclusions = new HashSet<>();
                    for (int x = 0; x < dataItems.length(); x++) {
                        JSONObject item = dataItems.getJSONObject(x);

                        JSONObject articleInfo = item.getJSONObject("article");
                        String exclusionId = articleInfo.getString("id");
                        exclusions.add(exclusionId);
                    }
                    categoryExclusions = exclusions;

                    JSONArray outputJSON = new JSONArray(exclusions);
                    JSONObject output = new JSONObject();
                    output.put("exclusions", outputJSON);

                    String outputText = output.toString(2);
                    // The cache directory is resolved again on the fetch thread. If the selected
                    // profile changed in the meantime, the file is written into the new customer's
                    // directory.
                    File customCachePath = new File(getUserCacheDirectory(), "articleExclusions.json");
                    FMSFile.saveStringToFile(customCachePath, outputText);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /**
     * Fills the field from the cache file only while it is null; an unreadable file leaves an
     * empty set. It then starts a background refresh if a URL is configured and returns the set as
     * it stands. The first call after an account change with no cache file therefore returns an
     * empty set.
     */
    public synchronized Set<String> getCategoryExclusions() {
        File customCachePath = new File(getUserCacheDirectory(), "articleExclusions.json");
        if (categoryExclusions == null) {
            categoryExclusions = new HashSet<>();
            if (customCachePath.exists()) {
                String fileText = FMSFile.stringFromFile(customCachePath);
                try {
                    JSONObject dataJSON = new JSONObject(fileText);
                    JSONArray dataItems = dataJSON.getJSONArray("exclusions");
                    for (int x = 0; x < dataItems.length(); x++) {
                        String exclusionId = dataItems.getString(x);
                        categoryExclusions.add(exclusionId);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        String customExclusionsURL =
            getResources().getString(R.string.syvirex_category_exclusions_url);

        if (!TextUtils.isEmpty(customExclusionsURL)) {
            fetchCategoryExclusions(customExclusionsURL);
        }

        return categoryExclusions;
    }

    /**
     * Null means not loaded. It stays null when there is no cache file, which makes
     * getCustomDocuments wait for the fetch.
     */
    private volatile HashSet<DMPCustomDocument> customDocuments;

    /**
     * Loads customDocuments.json only when the field is null and the file exists. If neither the
     * field nor the file gave a set, wait is true and the caller blocks until the fetch thread
     * ends. Otherwise the cached set is returned while the refresh runs. When offline, or when the
     * fetch fails, the result can be null.
     */
    public synchronized Set<DMPCustomDocument> getCustomDocuments() {
        final File cachePath = new File(getUserCacheDirectory(), "customDocuments.json");
        if (customDocuments == null && cachePath.exists()) {
            customDocuments = new HashSet<>();
            String fileText = FMSFile.stringFromFile(cachePath);
            try {
                JSONObject dataJSON = new JSONObject(fileText);
                JSONArray customDocumentsJSON = dataJSON.getJSONArray("customDocuments");

                for (int x = 0; x < customDocumentsJSON.length(); x++) {
                    JSONObject data = customDocumentsJSON.getJSONObject(x);

                    String syvirexId = data.getString("syvirexId");
                    String title = data.getString("title");
                    String url = data.getString("url");
                    String lastUpdate = data.getString("lastUpdate");

                    DMPCustomDocument document =
                        new DMPCustomDocument(syvirexId, title, url, lastUpdate);
                    customDocuments.add(document);
                }
            } catch (Exception ignored) {
            }
        }

        String customDocumentsURL = getResources().getString(R.string.syvirex_custom_documents_url);

        boolean wait = customDocuments == null;
        fetchCustomDocumentsList(customDocumentsURL, wait);

        return customDocuments;
    }

    /**
     * Uses the same preconditions and headers as fetchCategoryExclusions. Only items with status
     * PUBLISHED are kept. Each takes its url from the first link whose rel is self, or null if
     * there is none, and its lastUpdate from lastUpdate.timestamp. A missing field throws on the
     * thread before the assignment, so the previous set stays in place.
     */
    public synchronized void fetchCustomDocumentsList(String urlString, boolean wait) {
        if (!FMSUtils.isOnline()) {
            return;
        }

        String authAccessToken = accountHelper.getAuth0AccessToken();
        if (authAccessToken == null) {
            return;
        }

        if (urlString.isEmpty()) {
            return;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(urlString);
        builder.addHeader("Authorization", "Bearer " + authAccessToken);
        String profNumber = getProfNumber();
        if (!TextUtils.isEmpty(profNumber)) {
            builder.addHeader("x-eis-selected-location", profNumber);
        }
        builder.get();
        Request req = builder.build();

        OkHttpClient client = sharedHttpClient();
        Thread thread = new Thread(() -> {
            try {
                Response response = client.newCall(req).execute();
                String responseText = response.body().string();
                if (response.isSuccessful()) {
                    JSONObject dataJSON = new JSONObject(responseText);
                    JSONArray dataItems = dataJSON.getJSONArray("items");

                    // Filled before it is assigned, so a reader never sees a partly filled set.
                    HashSet<DMPCustomDocument> documents = new HashSet<>();

                    for (int x = 0; x < dataItems.length(); x++) {
                        JSONObject item = dataItems.getJSONObject(x);
                        String status = item.getString("status");

                        if (status.equals("PUBLISHED")) {
                            String syvirexId = item.getString("id");
                            String title = item.getString("title");

                            JSONArray linksItems = item.getJSONArray("links");
                            String url = null;
                            for (int y = 0; y < linksItems.length(); y++) {
                                JSONObject linkData = linksItems.getJSONObject(y);
                                String linkRel = linkData.getString("rel");
                                if (linkRel.equals("self")) {
                                    url = linkData.getString("href");
                                    break;
                                }
                            }

                            JSONObject lastUpdateJSON = item.getJSONObject("lastUpdate");
                            String lastUpdate = lastUpdateJSON.getString("timestamp");

                            DMPCustomDocument document =
                                new DMPCustomDocument(syvirexId, title, url, lastUpdate);
                            documents.add(document);
                        }
                    }
                    customDocuments = documents;

                    JSONArray outputJSON = new JSONArray();
                    for (DMPCustomDocument document : documents) {
                        JSONObject data = document.toJSON();
                        // Documents whose toJSON returns null are left out of the cache file but
                        // stay in the in-memory set.
                        if (data != null) {
                            outputJSON.put(data);
                        }
                    }

                    JSONObject output = new JSONObject();
                    output.put("customDocuments", outputJSON);

                    String outputText = output.toString(2);
                    File customCachePath = new File(getUserCacheDirectory(), "customDocuments.json");
                    FMSFile.saveStringToFile(customCachePath, outputText);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        thread.start();
        // The join happens while this object's lock is held, so other synchronized getters here
        // block until the request finishes.
        if (wait) {
            try {
                thread.join();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null when offline, even if a cached copy exists. The modification time of the cache
     * file stands for the download time. For a missing file lastModified gives 0, so any update
     * time after the epoch triggers a download. With a cached copy the download runs in the
     * background and the cached copy is returned; without one, the caller waits. Saving the
     * response moves the file time past lastUpdate, so the next call skips the network.
     */
    public DHACustomSkill getDHACustomSkill(DMPCustomDocument doc) {
        if (!FMSUtils.isOnline()) {
            return null;
        }

        final AtomicReference<DHACustomSkill> customSkill = new AtomicReference<>();
        customSkill.set(null);
        Date lastUpdate = FMSDate.dateFromISO8601String(doc.getLastUpdate(), new Date());
        boolean wait = true;

        File cachePath = new File(getUserCacheDirectory(), "customDocument_" + doc.getSyvirexId() + ".json");
        if (cachePath.exists()) {
            wait = false;
            String fileText = FMSFile.stringFromFile(cachePath);
            customSkill.set(new Gson().fromJson(fileText, DHACustomSkill.class));
        }

        Date lastDownload = new Date(cachePath.lastModified());
        if (lastUpdate.after(lastDownload)) {
            String urlString = doc.getUrl();
            // A document without a self link can't be downloaded: only a cached copy is shown.
            if (urlString == null) {
                return customSkill.get();
            }

            String authAccessToken = accountHelper.getAuth0AccessToken();
            // Without an access token the result is null, even when a cached copy was read above.
            if (authAccessToken == null) {
                return null;
            }

            Request.Builder builder = new Request.Builder();
            builder.url(urlString);
            builder.addHeader("Authorization", "Bearer " + authAccessToken);
            String profNumber = getProfNumber();
            if (!TextUtils.isEmpty(profNumber)) {
                builder.addHeader("x-eis-selected-location", profNumber);
            }
            builder.get();
            Request req = builder.build();

            OkHttpClient client = sharedHttpClient();
            Thread thread = new Thread(() -> {
                try {
                    Response response = client.newCall(req).execute();
                    String fileText = response.body().string();

                    if (response.isSuccessful()) {
                        customSkill.set(new Gson().fromJson(fileText, DHACustomSkill.class));
                        FMSFile.saveStringToFile(cachePath, fileText);
                    }
                } catch (Exception ignored) {
                }
            });
            thread.start();

            if (wait) {
                try {
                    thread.join();
                } catch (Exception e) {
                }
            }
        }

        return customSkill.get();
    }

    public int getSystemDarkMode() {
        return systemDarkMode;
    }

    public void setSystemDarkMode(int systemDarkMode) {
        this.systemDarkMode = systemDarkMode;
    }

    /**
     * Scans the database folder of every content id and deletes leftover incremental files whose
     * names are timestamps.
     */
    private void cleanupOldIncrementals() {
        for (String contentId : getContentIds()) {
            File folder = storageHelper.getDatabaseFolderForContentId(contentId);
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        String filename = file.getName();
                        // YYYYMMDDTHHMMSSZ(-lite)
                        if (filename.matches("^\\d{8}T\\d{6}Z(-lite)?$")) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when offline, without reading the cache. When a cached note exists, the request
     * is conditional and non-blocking: the cached note is returned while the thread refreshes the
     * file. With no cache, the caller waits for the thread. Only the first response item is used,
     * and an empty items array leaves the cache as it was.
     */
    public DMPStandardTopicNote getTopicNoteForSyvirexId(String syvirexId) {
        final AtomicReference<DMPStandardTopicNote> topicInfo = new AtomicReference<>();
        if (!FMSUtils.isOnline()) {
            return topicInfo.get();
        }

        DMPStandardTopicNote cacheData = null;
        boolean wait = true;
        File cachePath = new File(getUserCacheDirectory(), "articleNote_" + syvirexId + ".json");
        if (cachePath.exists()) {
            wait = false;
            String cacheText = FMSFile.stringFromFile(cachePath);
            cacheData = new Gson().fromJson(cacheText, DMPStandardTopicNote.class);
            topicInfo.set(cacheData);
        }

        // The format string takes the id as its only argument. An empty format skips the network
        // step and returns the cached note or null.
        String topicURL = getResources().getString(R.string.syvirex_topic_note_url_format);
        if (TextUtils.isEmpty(topicURL)) {
            return topicInfo.get();
        }

        String authAccessToken = accountHelper.getAuth0AccessToken();
        if (authAccessToken == null) {
            return topicInfo.get();
        }

        String requestURL = String.format(topicURL, syvirexId);

        Request.Builder builder = new Request.Builder();
        builder.url(requestURL);
        builder.addHeader("Authorization", "Bearer " + authAccessToken);

        if (cacheData != null) {
            Date updateDate =
                FMSDate.dateFromISO8601String(cacheData.getLastUpdate(), null);
            if (updateDate != null) {
                // RFC 1123 dates carry whole seconds. A cached time of 10:00:00.600 becomes
                // 10:00:01.600, so even with the fraction dropped the header names a time after
                // the stored update. A 304 reply is outside the 2xx range, so isSuccessful is
                // false and the cache is kept.
                updateDate.setTime(updateDate.getTime() + 1000);

                String rfc1123 = FMSDate.rfc1123StringFromDate(updateDate);
                builder.addHeader("If-Modified-Since", rfc1123);
            }
        }

        String profNumber = getProfNumber();
        if (!TextUtils.isEmpty(profNumber)) {
            builder.addHeader("x-eis-selected-location", profNumber);
        }

        builder.get();
        Request req = builder.build();

        OkHttpClient client = sharedHttpClient();
        Thread thread = new Thread(() -> {
            try {
                Response response = client.newCall(req).execute();
                String responseText = response.body().string();
                if (response.isSuccessful()) {
                    JSONObject dataJSON = new JSONObject(responseText);
                    JSONArray dataItems = dataJSON.getJSONArray("items");

                    if (dataItems.length() > 0) {
                        JSONObject item = dataItems.getJSONObject(0);

                        JSONObject articleInfo = item.getJSONObject("article");
                        String dataId = articleInfo.getString("id");

                        JSONObject lastUpdateJSON = item.getJSONObject("lastUpdate");
                        String lastUpdate = lastUpdateJSON.getString("timestamp");

                        String text = item.getString("text");

                        DMPStandardTopicNote dataOut =
                                new DMPStandardTopicNote(dataId, lastUpdate, text);

                        topicInfo.set(dataOut);
                        FMSFile.saveStringToFile(cachePath, new Gson().toJson(dataOut));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        thread.start();

        if (wait) {
            try {
                thread.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return topicInfo.get();
    }

    /**
     * Returns the name of the first file that has a matching .sentinel marker. For files a.css,
     * a.css.sentinel and b.css it returns a.css; b.css has no marker and is skipped. It returns an
     * empty string when there is no match, or when list returns null because the folder is not a
     * directory.
     */
    public String getCSSIdForContentId(String contentId) {
        File folder =
                storageHelper.getCategoryFolderForContentId(contentId,
                        AssetCategories.AssetCategoryCSS);
        if (folder != null) {
            String[] files = folder.list();
            if (files != null) {
                ArrayList<String> names = new ArrayList<>();

                for (String file : files) {
                    if (file.endsWith(".sentinel")) {
                        names.add(file.substring(0, file.length() - ".sentinel".length()));
                    }
                }

                for (String name : names) {
                    for (String file : files) {
                        if (file.equals(name)) {
                            return file;
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * The default id always comes first. A token scope of the form search:<id> adds that id only
     * if it appears in the valid list. For scopes search:abc and read:def, with abc valid, the
     * result is [default, abc]. The LinkedHashSet keeps this order and drops a scope that repeats
     * the default id.
     */
    public Set<String> getContentIds() {
        if (contentIds == null) {
            if (validContentIds == null) {
                validContentIds = new LinkedHashSet<>();
                String[] idsArray =
                    getResources().getStringArray(R.array.dmp_valid_additional_content_ids);
                List<String> idsList = Arrays.asList(idsArray);
                validContentIds.addAll(idsList);
            }

            contentIds = new LinkedHashSet<>();
            String defaultContentId = getDefaultContentId();
            contentIds.add(defaultContentId);

            DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
            String auth0AccessToken = accountHelper.getAuth0AccessToken();
            if (auth0AccessToken != null) {
                DMPJWT token = new DMPJWT(auth0AccessToken);

                Set<String> scopes = token.getScopes();
                for (String scope : scopes) {
                    if (scope.startsWith("search:")) {
                        String scopedDatabase = scope.split(":")[1];

                        if (validContentIds.contains(scopedDatabase)) {
                            contentIds.add(scopedDatabase);
                        }
                    }
                }
            }
        }

        return contentIds;
    }

    public String getDefaultContentId() {
        return getResources().getString(R.string.content_id);
    }

    /**
     * Written by the request thread of getMMXToken and read on return.
     */
    private String mmxToken;

    public String getMMXToken(boolean waitToFinish) {
        if (!FMSUtils.isOnline()) {
            return null;
        }

        // The field is cleared on every call, so the check below always passes and every online
        // call requests a new token.
        mmxToken = null;

        if (TextUtils.isEmpty(mmxToken)) {
            Thread thread = new Thread(() -> {
                try {
                    Request.Builder builder = new Request.Builder();
                    // Asks for a token for the mmx consumer that lasts 3600 seconds, sent with the
                    // access token and the selected location. Any failure is ignored and leaves
                    // the field null.
                    builder.url(getString(R.string.dmp_medsapi_base_url) +
                        "/trusted-app-token?tokenConsumer=mmx&expirationInSeconds=3600");
                    builder.addHeader("Authorization",
                        "Bearer " + accountHelper.getAuth0AccessToken());
                    builder.addHeader("x-eis-selected-location", getProfNumber());
                    Request req = builder.build();

                    OkHttpClient client = sharedHttpClient();

                    Response res = client.newCall(req).execute();

                    if (res.isSuccessful()) {
                        String mmxData = res.body().string();
                        JSONObject mmxObj = new JSONObject(mmxData);
                        mmxToken = mmxObj.getString("token");

                        DMPJWT token = new DMPJWT(mmxToken);
                        FMSLog.v("mmx expires at " + token.getExpiresAt().toString());
                    }
                } catch (Exception ignored) {
                }
            });
            thread.start();
            // Without waiting, the result is whatever the thread has stored by the time the method
            // returns, usually null.
            if (waitToFinish) {
                try {
                    thread.join();
                } catch (Exception ignored) {
                }
            }
        }

        return mmxToken;
    }

    /**
     * Non-null while the app is in the background, when queueRunnable adds to it. When it is null,
     * queueRunnable runs the work at once.
     */
    private ArrayList<Runnable> runnables;

    @Override
    protected void applicationDidEnterBackground() {
        FMSLog.i("DMPApplication.applicationDidEnterBackground()");
        super.applicationDidEnterBackground();

        // Uses the same lock as queueRunnable and processRunnables. An existing list is kept, so
        // work queued across repeated background events is not lost.
        synchronized (this) {
            if (runnables == null) {
                runnables = new ArrayList<Runnable>();
            }
        }

        // Pushes and pulls history each time the app goes to the background.
        DMPHistoryStorage.getInstance().pushAndPull();
    }

    @Override
    protected void applicationDidEnterForeground() {
        FMSLog.i("DMPApplication.applicationDidEnterForeground()");
        super.applicationDidEnterForeground();

        // Runs the work that was deferred while the app was in the background.
        processRunnables();
    }

    /**
     * Copies the list and nulls it before running, so a runnable that calls queueRunnable runs its
     * work at once instead of adding to the list being iterated. Runnables run in queue order on
     * the calling thread while the lock is held.
     */
    private synchronized void processRunnables() {
        if (runnables != null) {
            ArrayList<Runnable> toRun = new ArrayList<Runnable>(runnables);
            runnables = null;

            for (Runnable r : toRun) {
                r.run();
            }
        }
    }

    /**
     * Runs the work on the calling thread right away when the app is in the foreground; otherwise
     * defers it until applicationDidEnterForeground.
     */
    public synchronized void queueRunnable(Runnable r) {
        if (runnables == null) {
            r.run();
        } else {
            runnables.add(r);
        }
    }
}
