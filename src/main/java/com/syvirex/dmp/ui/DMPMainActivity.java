/*
 * Runs the app's main screen: it takes a launch from splash through login, install options and the
 * initial content install to the home screen, keeps the account's access token current, and builds
 * the side menu and the voice, search, document and feedback screens. onStart sets up its state
 * once per instance and puts launchState at SPLASH. updateLaunchState then moves that state
 * forward, and callbacks call it again when a token refresh, a login or an update error event ends
 * a wait. onResume checks account expiry and the managed app restrictions on every resume. Once
 * home is reached, screens are pushed onto one lazily created navigation controller, and
 * restartActivity finishes this instance and starts it again to reset the flow.
 */
package com.syvirex.dmp.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.syvirex.dmp.DMPApigeeNetworkLoginFailureCallback;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPConfig;
import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.DMPValidateLoginTokenResponseListener;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DHACustomSkill;
import com.syvirex.dmp.data.DMPCustomDocument;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPStringPreference;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPValidateLoginTokenRequest;
import com.syvirex.dmp.net.response.DMPValidateLoginTokenResponse;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsFragment;
import com.syvirex.dmp.ui.fragments.DHAHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPArticleFragment;
import com.syvirex.dmp.ui.fragments.DMPAuthenticationFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentFragment;
import com.syvirex.dmp.ui.fragments.DMPDocumentKeySectionsFragment;
import com.syvirex.dmp.ui.fragments.DMPFeedbackFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerAcknowledgementsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerSettingsFragment;
import com.syvirex.dmp.ui.fragments.DMPHamburgerWebBrowser;
import com.syvirex.dmp.ui.fragments.DMPHomeFragment;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.ui.fragments.DMPInstallationOptionsFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchFragment;
import com.syvirex.dmp.ui.fragments.DMPSelectLocationFragment;
import com.syvirex.dmp.ui.fragments.DMPSplashFragment;
import com.syvirex.dmp.ui.fragments.DMPUpdateStatusFragment;
import com.syvirex.dmp.ui.fragments.DMXWatsonFragment;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.AlertDialogHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.network.DMPFeedbackDetails;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.network.NoConnectionException;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSFragmentActivity;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowserActivity;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscription;

/**
 * Launch screens replace the root fragment through setRootFragment. Once the navigation controller
 * is the root, later screens are pushed onto it, and the first fragment on it is taken to be the
 * home fragment.
 */
public class DMPMainActivity extends FMSFragmentActivity {

    /**
     * Passed to requestPermissions when voice search lacks microphone permission; the permission
     * result comes back under this code.
     */
    public static final int RECORD_AUDIO_REQUEST_CODE = 1234;
    /**
     * Matched in onActivityResult. An OK result with a "url" extra sets that URL as this
     * activity's intent data and advances the launch flow. An OK result with neither "url" nor a
     * true "showWelcome" finishes the activity.
     */
    public static int WEBACTIVITY_REQUEST = 11101;
    /**
     * Matched in onActivityResult: a cancelled login finishes the activity, and a successful one
     * replaces the stored intent.
     */
    public static int LOGIN_ACTIVITY_REQUEST = 10101;

    /**
     * Shared singletons and preferences, all read when the activity is constructed. Each new
     * instance therefore picks up the current ones.
     */
    DMPStorageHelper storageHelper = DMPStorageHelper.getInstance();
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    AlertDialogHelper alertDialogHelper = AlertDialogHelper.getInstance();
    RxBus rxBus = RxBus.getInstance();
    /**
     * True once the initial content install has finished. Until then onStart starts the initial
     * install, update errors close the app, and the launch flow stops at the install progress
     * screen.
     */
    DMPBooleanPreference updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
    DMPTelemetry telemetry = DMPTelemetry.getInstance();
    /**
     * Stored content mode read by onStart's auto-detection. The code compares it with "lite" and
     * "full", and setStorageOptionFromAppRestrictions writes "full".
     */
    DMPStringPreference databaseMode = DMPDataModule.getInstance().provideDatabaseMode();
    /**
     * Stored asset category selection. onStart compares it with ALL_CATEGORIES to choose COMPLETE
     * or PARTIAL, and app restrictions can set it.
     */
    DMPIntPreference localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
    /**
     * Stored as an ordinal and read back through operatingModeWithOrdinal. If it holds UNKNOWN,
     * onStart tries to work out the mode from the content settings.
     */
    DMPIntPreference currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
    /**
     * Target mode. onStart copies the current mode into it when it is unknown, and if it is still
     * UNKNOWN the LOGIN step shows the install options screen.
     */
    DMPIntPreference newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
    /**
     * Forces the install options screen in the LOGIN step even when the operating mode is known.
     * Storage options from app restrictions clear it.
     */
    DMPBooleanPreference isNeedToShowInstallOptions = DMPDataModule.getInstance().provideIsNeedToShowInstallOptions();
    /**
     * Gates the one-time setup in onStart, so later starts of the same instance skip it. A
     * restarted activity is a new instance and runs the setup again.
     */
    private boolean firstStart = true;
    private FMSNavigationController navigationController;
    /**
     * Edge used by showMenu and hideMenu to open and close the drawer.
     */
    final int drawerGravity = Gravity.LEFT;
    /**
     * Looked up in the first onStart. showMenu, hideMenu and updateHamburgerLocation dereference
     * it, so they rely on that setup having run.
     */
    DrawerLayout drawerLayout;

    /**
     * Created in onStart. onResume hides it, and auth0WebAuth shows it until the web login ends.
     */
    private FMSActivityIndicator activityIndicator;
    /**
     * Update error subscription made in the first onStart and cancelled in onDestroy.
     */
    Subscription errorSubscription;
    /**
     * Set once a session-expired alert has been built. onResume builds the alert only while this
     * is null, so repeated resumes do not stack alerts.
     */
    private FMSAlertController expiryAlertController = null;
    /**
     * Enterprise token that last validated successfully. It is held only in memory, so a new
     * activity instance validates the managed token again on its first resume while online.
     */
    private String oldEnterpriseToken = "";

    /**
     * Set on every resume from the "disable_ce" restriction, and forced true whenever an
     * enterprise token is configured.
     */
    private boolean shouldDisableCMEButton = false;
    /**
     * Cache built by getHomeButtonPlaceholders. updateHomeFragment clears it so the next call
     * rebuilds it.
     */
    private ArrayList<DMPHomeButtonPlaceholder> homeButtonPlaceholders = null;

    // Observed range of the speech input level, used to scale the level indicator
    private float rmsMin = 0.0F;
    /**
     * The range starts at 0..1 and only ever widens, so max minus min stays at least 1 and the
     * scaling in onRmsChanged never divides by zero.
     */
    private float rmsMax = 1.0F;

    /**
     * Steps of the launch flow in order. updateLaunchState relies on this order because each case
     * falls through to the next one.
     */
    @IntDef({SPLASH, LOGIN, INSTALL_OPTIONS, INSTALL_PROGRESS, MAIN})
    private @interface LaunchState {
    }

    private static final int SPLASH = 0;
    private static final int LOGIN = 1;
    private static final int INSTALL_OPTIONS = 2;
    private static final int INSTALL_PROGRESS = 3;
    private static final int MAIN = 4;

    /**
     * Stored step of the launch flow. The value is the step whose screen was last handled, and the
     * next call to updateLaunchState resumes from it.
     */
    private @LaunchState
    int launchState;

    /**
     * Built lazily by getWatsonFragment. profileDidChange and restartActivity drop it so a new one
     * is made for the new profile.
     */
    private DMXWatsonFragment watsonFragment;

    /**
     * Telemetry event names
     */
    private static final String kEventMobileAuthenticationSucceeded = "mobile-auth-succeeded";
    private static final String kEventMobileAuthenticationFailed = "mobile-auth-failed";
    private static final String kEventRefreshAuth0CredsFromManager = "refresh-auth0-creds-from-manager-a";
    private static final String kEventAuth0RefreshFailed = "auth0-refresh-failed-a";

    /**
     * Preference keys for the two timestamps that openDocumentWithAnchorAndTitle uses to limit
     * feedback prompt counting.
     */
    private static final String kFeedbackTrackerMs0 = "fmsfeedback-last-track-ms-0";
    private static final String kFeedbackTrackerMs1 = "fmsfeedback-last-track-ms-1";
    /**
     * Preference key under which each received refresh token is saved. The failed refresh path
     * reads it only to log whether one was set.
     */
    private static final String kRefreshToken = "refreshToken";

    /**
     * Returns the same fragment on each call until profileDidChange or restartActivity clears it.
     */
    public DMXWatsonFragment getWatsonFragment() {
        if (watsonFragment == null) {
            watsonFragment = new DMXWatsonFragment();
        }
        return watsonFragment;
    }

    /**
     * Lazily creates the navigation controller. After restartActivity clears it, the next call
     * makes a new, empty one.
     */
    public FMSNavigationController getNavigationController() {
        if (navigationController == null) {
            navigationController = new FMSNavigationController();
        }
        return navigationController;
    }

    /**
     * Runs on every start, but the launch setup runs only once per instance. The auth start checks
     * run on every start that carries a link or the changes extra.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Locks the screen to portrait, allowing sensor flips. The current night mode bits are
        // stored so that onConfigurationChanged can tell when they change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        DMPApplication.getInstance().setSystemDarkMode(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

        if (activityIndicator == null) {
            activityIndicator = new FMSActivityIndicator(this);
        }

        // The launch URI is read here for logging and, at the end of onStart, to decide whether to
        // run tryAuthStart.
        Uri uri = getIntent().getData();
        FMSLog.i("DMPMainActivity.onStart(" + (uri != null ? uri + ")" : ")"));

        if (firstStart) {
            FMSLog.i("DMPMainActivity.onStart(): firstStart");
            firstStart = false;

            // Locking the drawer closed stops swipe gestures from opening it; showMenu still opens
            // it in code.
            drawerLayout = findViewById(R.id.debug_drawer_layout);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Current mode resolution. For example, with the mode UNKNOWN, an empty database mode
            // and non-zero categories, the mode becomes "full": categories equal to ALL_CATEGORIES
            // give COMPLETE, any other non-zero value gives PARTIAL.
            int currentMode = DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get());
            FMSLog.i("DMPMainActivity.onStart(): currentOperatingMode is " + DMPOperatingMode.modeToString(currentMode));
            // 0 is the unknown operating mode
            if (currentMode == DMPOperatingMode.UNKNOWN) {
                // If we don't know what our mode is, see if we can auto-detect it
                String databaseMode = this.databaseMode.get();
                int localAssetCategories = this.localAssetCategories.get();

                // An empty mode with zero categories leaves the string empty. Neither comparison
                // below then matches, and the mode stays UNKNOWN.
                if (databaseMode == null || databaseMode.isEmpty()) {
                    if (localAssetCategories != 0) {
                        databaseMode = "full";
                    } else {
                        databaseMode = "";
                    }
                }

                if (databaseMode.equals("lite")) {
                    FMSLog.i("DMPMainActivity.onStart(): setting operatingMode to MINIMAL");
                    currentMode = DMPOperatingMode.MINIMAL;
                } else if (databaseMode.equals("full")) {
                    if (localAssetCategories == AssetCategoriesHelper.ALL_CATEGORIES) {
                        FMSLog.i("DMPMainActivity.onStart(): setting operatingMode to COMPLETE");
                        currentMode = DMPOperatingMode.COMPLETE;
                    } else {
                        FMSLog.i("DMPMainActivity.onStart(): setting operatingMode to PARTIAL");
                        currentMode = DMPOperatingMode.PARTIAL;
                    }
                }

                // Only a detected mode is saved, so an undetectable install stays UNKNOWN and
                // detection is tried again on the next instance.
                if (currentMode != DMPOperatingMode.UNKNOWN) {
                    this.currentOperatingMode.set(currentMode);
                }
            }
            // A new mode that is unknown takes the current mode. If both are unknown, the LOGIN
            // step shows the install options screen.
            int newMode = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
            FMSLog.i("DMPMainActivity.onStart(): newOperatingMode is " + DMPOperatingMode.modeToString(newMode));
            if (newMode == DMPOperatingMode.UNKNOWN) {
                this.newOperatingMode.set(this.currentOperatingMode.get());
            }

            // Every instance starts at SPLASH and shows the splash screen. Something must then
            // call updateLaunchState to move past it.
            launchState = SPLASH;

            startSplashFragment();

            accountHelper.setupAlarmForGuestAccessIfNeed();

            // The initial install starts only while no install has completed. Its failures arrive
            // through the RxBus subscription below.
            if (!updateDataDone.get()) {
                FMSLog.i("DMPMainActivity.onStart(): starting initial install");
                DMPUpdateHelper.getInstance().startInitialInstall();
            }

            // Open the database for each content set
            for (String contentId : DMPApplication.getInstance().getContentIds()) {
                DMPDatabaseHelper.getInstanceForContentId(contentId).getDatabase();
            }

            // Listens for UpdateError events on the RxBus. Before the first install completes,
            // most errors are fatal for the app. After it, the handler shows only storage errors
            // from the three download kinds and then advances the launch flow.
            errorSubscription = rxBus
                    .toObserverable()
                    .filter(event -> event instanceof UpdateEvents.UpdateError)
                    .map(event -> (UpdateEvents.UpdateError) event)
                    .subscribe(updateError -> {
                        if (!updateDataDone.get()) {
                            // Timeout and network failures are split further inside this branch.
                            // Because the outer test requires an IOException or TimeoutException,
                            // the NoConnectionException and ResourceDownloadException checks only
                            // match exceptions that are also IOExceptions.
                            if (updateError.exception instanceof IOException
                                    || updateError.exception instanceof TimeoutException) {
                                if (updateError.exception instanceof TimeoutException
                                        || updateError.exception instanceof InterruptedIOException) {
                                    alertDialogHelper.showTimeOutNoConnectionOnFirstRunError(this);
                                } else if (updateError.exception instanceof NoConnectionException
                                        || updateError.exception instanceof UnknownHostException) {
                                    alertDialogHelper.showNoConnectionOnFirstRunError(this);
                                } else if (updateError.exception instanceof ResourceDownloadException) {
                                    String error_message = getString(R.string.error_resource_download);
                                    // The download error text is followed directly by the HTTP
                                    // response code the exception carries.
                                    alertDialogHelper.showErrorMessageAndCloseApp(this, error_message + ((ResourceDownloadException) updateError.exception).responseCode);
                                } else {
                                    alertDialogHelper.showErrorMessageAndCloseApp(this, updateError.exception.getMessage());
                                }
                            } else if (updateError.exception instanceof InsufficientStorageException) {
                                // The required free space from the exception is formatted for
                                // display, for example as "120 MB", and put into the no-space
                                // message before the app closes.
                                String error = String.format(getString(R.string.error_sd_no_free_space),
                                        Formatter.formatFileSize(this, ((InsufficientStorageException) updateError.exception).needFreeSpace));
                                alertDialogHelper.showErrorMessageAndCloseApp(this, error);
                            } else {
                                // An error event with no exception closes the app with the generic
                                // content download message.
                                alertDialogHelper.showErrorMessageAndCloseApp(this, updateError.exception != null
                                        ? updateError.exception.getMessage() : getString(R.string.error_content_download_failed));
                            }
                        } else {
                            // After the first install, only storage shortages in database,
                            // incremental or asset zip downloads are reported. Other update errors
                            // are silent here.
                            if (updateError instanceof UpdateEvents.UpdateDBDownloadError ||
                                    updateError instanceof UpdateEvents.UpdateIncrementalDownloadError ||
                                    updateError instanceof UpdateEvents.UpdateAssetsZipDownloadError) {
                                if (updateError.exception instanceof InsufficientStorageException) {
                                    String errorMessage = String.format(getString(R.string.error_sd_no_free_space),
                                            Formatter.formatFileSize(this, ((InsufficientStorageException) updateError.exception).needFreeSpace));
                                    alertDialogHelper.showErrorMessage(this, errorMessage);
                                }
                            }

                            // Called for every error after the first install. If the flow was
                            // waiting at INSTALL_PROGRESS, this moves it on to the home screen.
                            updateLaunchState();
                        }
                    }, throwable -> {
                // Errors in the stream itself are recorded as telemetry. Once the error handler
                // has run, the subscription stops receiving events.
                telemetry.addTelemetryEntry("dm-error-rx-throw", "main_activity_on_create_error_subs", throwable);
            });

            // Needs drawerLayout, which was set above in this same block.
            initRightSideMenu();
        }

        // A launch URI means the app was opened from a link, the extra from a changes notification.
        // In that case the guest-logout, expiry-alert and changes-fragment checks run on every start.
        if (uri != null || getIntent().hasExtra("showChangesFragment")) {
            tryAuthStart();
        }
    }

    /**
     * Each time the activity leaves the foreground, it asks the update helper to check for content
     * updates.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FMSLog.i("DMPMainActivity.onStop() — checking for updates.");
        DMPUpdateHelper.getInstance().checkForUpdates();
    }

    /**
     * A guest logout sends the user straight to login with the expired flag. Otherwise it shows
     * the expiry warning once, clears its flag, schedules the expiry notification and marks the
     * changes screen as wanted when the intent asks for it.
     */
    public void tryAuthStart() {
        FMSLog.i("DMPMainActivity.tryAuthStart()");
        if (accountHelper.getIsGuestLogOut()) {
            FMSLog.i("DMPMainActivity.tryAuthStart(): Starting login fragment because we were logged out of a guest account");
            startLoginFragment(true);
        } else {
            if (accountHelper.isAccountAlertExpiredShow()) {
                alertDialogHelper.showAuthenticateWillExpireAlert(this, accountHelper.getExpiredDaysLeft());
                accountHelper.setIsNeedToShowAlert(false);
            }

            accountHelper.setupAlertNotification();

            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("showChangesFragment")) {
                accountHelper.setNeedToShowChangesFragment(true);
            }
        }
    }

    /**
     * Name of launchState for log messages. Any value other than the first four prints as MAIN.
     */
    private String launchStateAsString() {
        switch (launchState) {
            case SPLASH:
                return "SPLASH";

            case LOGIN:
                return "LOGIN";

            case INSTALL_OPTIONS:
                return "INSTALL_OPTIONS";

            case INSTALL_PROGRESS:
                return "INSTALL_PROGRESS";

            default:
                return "MAIN";
        }
    }

    /**
     * Advances the launch flow one step from the current state. The cases deliberately fall
     * through, so a single call can skip every step that is not needed and land on home. A `break`
     * stops the flow where it must wait for the user, the token refresh or the install to finish;
     * calling this method again later resumes from the state that was stored. The state is always stored
     * before the screen is shown, so the next call moves past that screen.
     */
    public void updateLaunchState() {
        // With no stored access token and an account that has not expired, one call goes from
        // SPLASH straight through to home, unless install options or an unfinished install stop
        // it.
        FMSLog.i("DMPMainActivity.updateLaunchState(): Current state is " + launchStateAsString());

        switch (launchState) {
            // With a stored access token, refresh it through the credentials manager. The flow
            // waits here: the refresh success callback calls this method again, and because the
            // state is already LOGIN, the flow continues from there. Offline, or with credentials
            // that are not valid but an account that has not expired, the flow falls through at
            // once and keeps the current session.
            case SPLASH: // After splash, we advance to LOGIN.
                launchState = LOGIN;
                String oldAccessTokenString = accountHelper.getAuth0AccessToken();

                // The stored Auth0 access token decides whether a refresh is tried. Its absence
                // only leads to login when the account has also expired.
                if (!TextUtils.isEmpty(oldAccessTokenString)) {

                    DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
                    // A new client and credentials manager are built from the configuration on
                    // each call. The manager reads the credentials that auth0WebAuth saved through
                    // SharedPreferencesStorage.
                    Auth0 auth0Client = new Auth0(auth0.clientId, auth0.domain);
                    AuthenticationAPIClient authenticationClient = new AuthenticationAPIClient(auth0Client);
                    //noinspection ConstantConditions
                    final SecureCredentialsManager credentialsManager = new SecureCredentialsManager(this, authenticationClient,
                                                                                                     new SharedPreferencesStorage(this)
                    );
                    if (credentialsManager.hasValidCredentials()) {
                        if (FMSUtils.isOnline()) {
                            DMPTelemetry.getInstance().addTelemetryEntry(kEventRefreshAuth0CredsFromManager);

                            // getCredentials returns stored credentials and renews them when
                            // needed. Its callbacks hand UI work to runOnUiThread because they may
                            // run off the main thread.
                            credentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                                @Override
                                public void onSuccess(@SuppressLint("UnknownNullness") Credentials creds) {
                                    // The refresh token is kept only when present; an empty one is
                                    // logged and the stored value stays as it was.
                                    final String refreshToken = creds.getRefreshToken();
                                    if (TextUtils.isEmpty(refreshToken)) {
                                        FMSLog.e("empty refresh token: ");
                                    } else {
                                        FMSLog.e("new refresh token received");
                                        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                                                           kRefreshToken,
                                                                           refreshToken
                                        );
                                    }

                                    String accessTokenString = creds.getAccessToken();
                                    if (!accessTokenString.isEmpty()) {
                                        // Set the expires based on the access token.  If we can't
                                        // determine the expires by parsing the access JWT, default
                                        // to 90 days from now.
                                        DMPJWT accessJWT = new DMPJWT(accessTokenString);
                                        // The expiry defaults to now plus 90 days, which is
                                        // 7,776,000,000 ms, and is replaced by the JWT's own
                                        // expiry whenever one can be parsed.
                                        long accessTokenExpires = Calendar.getInstance().getTimeInMillis() + DateUtils.DAY_IN_MILLIS * 90;

                                        Date accessJWTExpiresAt = accessJWT.getExpiresAt();
                                        if (accessJWTExpiresAt != null) {
                                            accessTokenExpires = accessJWTExpiresAt.getTime();
                                            FMSLog.e("Access token expires at " + FMSDate.stringFromDate(accessJWTExpiresAt));
                                        }

                                        // custId stays empty when the token has no selected
                                        // profile or the profile lacks custId, since the catch
                                        // also covers the null profile.
                                        JsonObject selectedProfile = accessJWT.getSelectedProfile();
                                        String custId = "";
                                        try {
                                            custId = selectedProfile.get("custId").getAsString();
                                        } catch (Throwable t) {
                                            FMSLog.e("Error while getting the custId.", t);
                                        }

                                        // Uses the credentials' ID token, or the stored one when
                                        // none came back.
                                        String oldIdTokenString = idToken(creds);
                                        logMobileAuthenticationSucceededEvent(oldAccessTokenString, accessTokenString, oldIdTokenString, "refresh");
                                        // The auth method is carried over from the stored account,
                                        // so a refresh does not change how the user signed in.
                                        accountHelper.updateAuthentication(custId,
                                                                           accessTokenExpires,
                                                                           accessTokenString,
                                                                           oldIdTokenString,
                                                                           accountHelper.getAuthMethod()
                                        );
                                    } else {
                                        FMSLog.e("SecureCredentialsManager.getCredentials() succeeded, but there was no access token.");
                                    }

                                    // Re-enters the flow. launchState is already LOGIN, so the
                                    // flow continues with the install options check.
                                    runOnUiThread(DMPMainActivity.this::updateLaunchState);
                                }

                                @Override
                                public void onFailure(@SuppressLint("UnknownNullness") CredentialsManagerException ex) {
                                    HashMap<String, String> telemetryMap = new HashMap<>();
                                    // Auth0 errors give a description and code. Other failures
                                    // record only the exception message. The build version is
                                    // added so failures can be grouped by release.
                                    Throwable cause = ex.getCause();
                                    if (cause instanceof AuthenticationException) {
                                        AuthenticationException authEx = (AuthenticationException) cause;
                                        String errorCode = authEx.getCode();
                                        telemetryMap.put("error", authEx.getDescription());
                                        telemetryMap.put("error_code", errorCode);
                                    } else {
                                        telemetryMap.put("error", ex.getMessage());
                                    }

                                    FMSApplication app = FMSApplication.getInstance();
                                    String version = app.getVersionName() + "-" + app.getVersionCode();
                                    telemetryMap.put("build_version", version);

                                    DMPTelemetry.getInstance().addTelemetryEntry(kEventAuth0RefreshFailed, telemetryMap);

                                    logMobileAuthenticationFailedEvent(oldAccessTokenString, ex.getMessage(), "refresh");

                                    FMSLog.e("SecureCredentialsManager.getCredentials() failed", ex);
                                    FMSLog.e("Error message: " + telemetryMap.get("error"));
                                    FMSLog.e("Previous refresh token was " + (TextUtils.isEmpty(FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                                                                                                                  kRefreshToken
                                    )) ? "empty" : "set"));
                                    FMSLog.i("calling startLoginFragment because getCredentials failed.");

                                    // Credentials are cleared without restarting, and the login
                                    // screen becomes root. launchState stays LOGIN, so a later
                                    // successful login continues from install options.
                                    runOnUiThread(() -> {
                                        logOut(false);
                                        startLoginFragment();
                                    });
                                }
                            }
                            );
                            // Stops while the asynchronous refresh runs. Its callback either
                            // resumes the flow or shows login.
                            break;
                        } else {
                            // Offline with valid credentials, the flow falls through to LOGIN and
                            // keeps using the current token.
                            FMSLog.i("Not attempting to refresh the token because we appear to be offline.");
                        }
                    } else if (accountHelper.isAccountExpired()) {
                        logMobileAuthenticationFailedEvent(oldAccessTokenString, "We had no valid credentials, and the account is expired", "refresh");
                        FMSLog.i("calling startLoginFragment because we had no valid credentials, and the account is expired.");
                        logOut(false);
                        startLoginFragment();
                        break;
                    }
                } else if (accountHelper.isAccountExpired()) {
                    FMSLog.i("calling startLoginFragment because we had no access token and the account is expired.");
                    logOut(false);
                    startLoginFragment();
                    break;
                }
                // fallthrough to INSTALL_OPTIONS
            case LOGIN:
                // Set before the checks so that, if the install options screen is shown, the next
                // call resumes at the install progress step.
                launchState = INSTALL_OPTIONS;
                boolean shouldStartInstallOptions = false;
                if (DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()) == DMPOperatingMode.UNKNOWN) {
                    FMSLog.i("Starting install options fragment because we have an unknown operating mode.");
                    shouldStartInstallOptions = true;
                }

                if (isNeedToShowInstallOptions.get()) {
                    FMSLog.i("Starting install options fragment because the flag told us to.");
                    shouldStartInstallOptions = true;
                }

                if (shouldStartInstallOptions) {
                    // Posted to the UI thread because this method may run from a credentials
                    // callback thread.
                    runOnUiThread(this::startInstallOptionsFragment);
                    break;
                }
                // fallthrough to INSTALL_PROGRESS
            case INSTALL_OPTIONS: // After installation options, the install progress comes next.
                // Set before the check so the install progress screen can resume the flow at
                // INSTALL_PROGRESS, which goes home.
                launchState = INSTALL_PROGRESS;
                if (!updateDataDone.get()) {
                    runOnUiThread(this::startInstallationProgressFragment);
                    break;
                }
                // fallthrough to HOME / MAIN
            case INSTALL_PROGRESS: // After install progress, we go home.
            // Home is reached from INSTALL_PROGRESS, from MAIN, or by falling through.
            // startHomeFragment does nothing when the navigation controller is already root, so
            // calling this again in MAIN is harmless.
            case MAIN: // After home, we're done for now.
                runOnUiThread(this::startHomeFragment);
                launchState = MAIN;
            default:
                break;
        }
    }

    /**
     * Prefers the ID token from the credentials. If it is missing, the stored ID token is reused
     * and the case is reported to Sentry. The result is null only when both are missing.
     */
    private String idToken(final Credentials creds) {
        String idToken = creds.getIdToken();

        // If the credentials manager's credentials don't have an ID token,
        // maybe it's because Auth0 didn't send us one.  Use the existing
        // ID token, if any.
        if (idToken == null) {
            String oldIdToken = accountHelper.getAuth0IdToken();
            String sentryMessage;
            if (oldIdToken != null) {
                sentryMessage = "CredentialsManager's credentials don't have an idToken\n" +
                        "Re-using existing id token";
                idToken = oldIdToken;
            } else {
                sentryMessage = "CredentialsManager's credentials don't have an idToken\n" +
                        "There is no existing id token, so final idToken is nil";
            }

            Sentry.captureMessage(sentryMessage);
            FMSLog.i(sentryMessage);
        }

        return idToken;
    }

    /**
     * Only a change in the night mode bits restarts the activity, for example from
     * UI_MODE_NIGHT_NO to UI_MODE_NIGHT_YES. Other configuration changes are ignored here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DMPApplication app = DMPApplication.getInstance();
        int systemDarkModeNew = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int systemDarkModeOld = app.getSystemDarkMode();

        if (systemDarkModeOld != systemDarkModeNew) {
            app.setSystemDarkMode(systemDarkModeNew);
            restartActivity();
        }
    }

    /**
     * Makes a new splash fragment the root, replacing whatever screen was shown.
     */
    private void startSplashFragment() {
        DMPSplashFragment splashFragment = new DMPSplashFragment();

        setRootFragment(splashFragment);
    }

    /**
     * With isExpired the login screen gets "login_session_was_expired" set to true. Without it,
     * the bundle is empty.
     */
    public void startLoginFragment(boolean isExpired) {
        Bundle loginBundle = new Bundle();
        if (isExpired) {
            loginBundle.putBoolean("login_session_was_expired", true);
        }
        DMPAuthenticationFragment loginFragment = new DMPAuthenticationFragment();
        loginFragment.setArguments(loginBundle);

        setRootFragment(loginFragment);
    }

    public void startLoginFragment() {
        startLoginFragment(false);
    }

    /**
     * Shows the install options screen as root. The flow was already moved to INSTALL_OPTIONS
     * before this is posted.
     */
    public void startInstallOptionsFragment() {
        DMPInstallationOptionsFragment installationOptionsFragment = new DMPInstallationOptionsFragment();

        setRootFragment(installationOptionsFragment);
    }

    /**
     * Shows the initial install progress screen as root while launchState is INSTALL_PROGRESS.
     */
    public void startInstallationProgressFragment() {
        DMPInitialInstallProgressFragment initialInstallProgressFragment = new DMPInitialInstallProgressFragment();

        setRootFragment(initialInstallProgressFragment);
    }

    /**
     * Makes the navigation controller the root with a single home fragment. The R.bool resource
     * chooses the DHA home or the standard home.
     */
    public void startHomeFragment() {
        FMSNavigationController navigationController = getNavigationController();

        // Calling this again while the controller is root keeps the existing stack instead of
        // resetting it to home.
        if (getRootFragment() != navigationController) {
            setRootFragment(navigationController);

            ArrayList<FMSFragment> newFragments = new ArrayList<FMSFragment>();
            if (getResources().getBoolean(R.bool.dmp_supports_dha_home_fragment)) {
                newFragments.add(new DHAHomeFragment());
            } else {
                newFragments.add(new DMPHomeFragment());
            }

            navigationController.setFragments(newFragments, false);
        }
    }

    /**
     * Wires every side menu row. The rows share one pattern: close the drawer, make the home
     * screen reopen the menu on return, show the navigation bar and push the screen onto the
     * navigation stack.
     */
    private void initRightSideMenu() {
        if (drawerLayout == null) {
            return;
        }
        drawerLayout.setScrimColor(Color.parseColor("#99000000"));

        LinearLayout hamburgerMenuLayout = drawerLayout.findViewById(R.id.layoutHamburgerMenu);
        // A click listener makes the panel clickable, so taps on empty menu space are consumed and
        // do not reach the content behind it.
        hamburgerMenuLayout.setOnClickListener(v -> {
        });

        LinearLayout whatsNewLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerAboutLayout);
        whatsNewLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                hideMenu();
                showHamburgerOnBack();
                FMSFragment whatsNewFragment = getAboutFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(whatsNewFragment, true);
            }
        });
        LinearLayout checkForUpdatesLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerUpdateLayout);
        checkForUpdatesLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                hideMenu();
                showHamburgerOnBack();
                DMPUpdateStatusFragment updateStatusFragment = new DMPUpdateStatusFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(updateStatusFragment, true);
            }
        });
        // Sets the location row's text, indicator and click handler for the current profile.
        // showMenu refreshes it again on each open.
        updateHamburgerLocation();

        LinearLayout feedBackLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerFeedbackLayout);
        feedBackLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                hideMenu();
                showHamburgerOnBack();

                DMPFeedbackFragment feedbackFragment = new DMPFeedbackFragment();
                DMPFeedbackDetails details = new DMPFeedbackDetails();
                feedbackFragment.setFeedbackDetails(details);
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(feedbackFragment, true);
            }
        });
        LinearLayout helpLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerHelpLayout);
        helpLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                hideMenu();
                showHamburgerOnBack();

                // Help opens outside the navigation stack in a Custom Tab tinted with the primary
                // color, so nothing is pushed for it.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(DMPMainActivity.this, Uri.parse(DMPMainActivity.this.getString(R.string.dmp_hamburger_help_url)));
            }
        });
        LinearLayout acknowledgementsLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerAcknowledgementsLayout);
        acknowledgementsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                hideMenu();
                showHamburgerOnBack();

                DMPHamburgerAcknowledgementsFragment acknowledgementsFragment = new DMPHamburgerAcknowledgementsFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(acknowledgementsFragment, true);
            }
        });
        LinearLayout settingsLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerSettingsLayout);
        settingsLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                hideMenu();
                showHamburgerOnBack();

                DMPHamburgerSettingsFragment settingsFragment = new DMPHamburgerSettingsFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(settingsFragment, true);
            }
        });
        LinearLayout logOutLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerLogOutLayout);
        logOutLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Logging out needs confirmation. OK clears the credentials and restarts the
                // activity; Cancel does nothing.
                FMSAlertController alert = new FMSAlertController(DMPMainActivity.this,
                                                                  R.string.dmp_log_out_title,
                                                                  R.string.dmp_log_out_message,
                                                                  FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                );
                alert.addAction(new FMSAlertAction(R.string.fms_ok,
                                                   FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                                                   (act) -> {
                                                       hideMenu();
                                                       FMSLog.i("Calling logOut because the user logged out from the menu.");
                                                       logOut(true);
                                                   }
                ));
                alert.addAction(new FMSAlertAction(R.string.fms_cancel,
                                                   FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                                   null
                ));
                alert.show();
            }
        });

        final FMSTextView version = hamburgerMenuLayout.findViewById(R.id.hamburgerVersion);
        // The version name is put into the string resource and rendered as HTML, so markup in the
        // resource shows as formatting.
        version.setText(Html.fromHtml(String.format(getString(R.string.hamburger_version),
                                                    FMSApplication.getInstance().getVersionName()
        )
        )
        );

        final FMSTextView privacyTerms = hamburgerMenuLayout.findViewById(R.id.hamburgerPrivacyTerms);
        privacyTerms.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                hideMenu();
                showHamburgerOnBack();
                FMSFragment tosFragment = getToSFragment();
                getNavigationController().setNavigationBarHidden(false);
                getNavigationController().push(tosFragment, true);
            }
        });
    }

    /**
     * After a profile switch, the voice assistant fragment is dropped so a new one is built, and
     * the menu's location row is refreshed.
     */
    public void profileDidChange() {
        watsonFragment = null;
        updateHamburgerLocation();
    }

    /**
     * Shows the selected profile's customerName, or blank when there is none. The location picker
     * can be opened only when more than one profile exists.
     */
    public void updateHamburgerLocation() {
        LinearLayout hamburgerMenuLayout = drawerLayout.findViewById(R.id.layoutHamburgerMenu);
        FMSTextView selectedLocationTextView = hamburgerMenuLayout.findViewById(R.id.hamburgerSelectedLocation);

        DMPApplication app = DMPApplication.getInstance();
        JsonObject selectedProfile = app.getSelectedProfile();
        selectedLocationTextView.setText("");
        if (selectedProfile != null) {
            JsonElement customerName = selectedProfile.get("customerName");
            if (customerName != null) {
                selectedLocationTextView.setText(customerName.getAsString());
            }
        }

        LinearLayout locationLayout = hamburgerMenuLayout.findViewById(R.id.hamburgerLocationLayout);
        ImageView locationDisclosure = hamburgerMenuLayout.findViewById(R.id.hamburgerLocationDisclosureIndicator);

        // With one or no profile, the disclosure indicator is hidden and the click handler
        // removed, so the row does nothing.
        if (app.getProfiles().size() > 1) {
            locationDisclosure.setVisibility(View.VISIBLE);
            locationLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    hideMenu();
                    showHamburgerOnBack();
                    DMPSelectLocationFragment selectLocationFragment = new DMPSelectLocationFragment();
                    getNavigationController().setNavigationBarHidden(false);
                    getNavigationController().push(selectLocationFragment, true);
                }
            });
        } else {
            locationDisclosure.setVisibility(View.GONE);
            locationLayout.setOnClickListener(null);
        }
    }

    /**
     * Receives the best final recognition result from showVoiceSearchAlert, but only when that
     * result is not empty.
     */
    @SuppressLint("UnknownNullness")
    public interface DMPVoiceSearchCompletion {
        public void onResults(String query);
    }

    /**
     * Shows a voice search dialog and streams speech into it: partial results update the text, and
     * the loudness resizes the level indicator. When microphone permission is missing, it requests
     * it and returns without searching. The caller must call again after the user grants it.
     */
    public void showVoiceSearchAlert(final ViewGroup container, final DMPVoiceSearchCompletion completion) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // Runtime permission requests only apply from Android M onward. On older versions the
        // permission is granted at install.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
            return;
        }

        View messageView = LayoutInflater.from(DMPMainActivity.this).inflate(R.layout.dmp_speech_to_text, container, false);
        final FMSTextView textView = messageView.findViewById(R.id.textView);
        final ImageView imageView = messageView.findViewById(R.id.rms_indicator);
        ImageView closeImageView = messageView.findViewById(R.id.closeImageView);

        final FMSAlertController alertController = new FMSAlertController(this,
                                                                          getString(R.string.dmp_voice_search_title),
                                                                          messageView,
                                                                          FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
        );
        alertController.show();

        SpeechRecognizer speech = SpeechRecognizer.createSpeechRecognizer(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // Online recognition uses the stored search language, falling back to "en". Offline, the
        // device locale is used and a note is shown.
        String prefLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        if (prefLanguageCode.isEmpty()) {
            prefLanguageCode = "en";
        }

        FMSTextView onlineNeededTextView = messageView.findViewById(R.id.offline_note);
        if (FMSUtils.isOnline()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, prefLanguageCode);
            onlineNeededTextView.setVisibility(View.GONE);
        } else {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
            onlineNeededTextView.setVisibility(View.VISIBLE);
        }

        speech.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                textView.setHint(R.string.dmp_voice_search_hint);
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.v("onBeginningOfSpeech", "");
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                Log.v("RMS", "" + rmsdB);

                // Scales loudness to an indicator of 50 to 100 dp. For example, with the range
                // 0..10, a level of 5 gives (5 − 0) × 50 / 10 + 50 = 75 dp. Because the range only
                // grows, the same level can draw smaller as louder input is heard.
                if (rmsdB < rmsMin) {
                    rmsMin = rmsdB;
                }
                if (rmsdB > rmsMax) {
                    rmsMax = rmsdB;
                }

                float dp = (rmsdB - rmsMin) * 50 / (rmsMax - rmsMin) + 50;
                float px = FMSDevice.dpToPx(DMPMainActivity.this, dp);

                RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                rlParams.height = rlParams.width = (int) px;
                imageView.setLayoutParams(rlParams);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
                Log.v("onBufferReceived", "");
            }

            @Override
            public void onEndOfSpeech() {
                Log.v("onEndOfSpeech", "");
            }

            // Any recognition error closes the dialog without calling the completion.
            @Override
            public void onError(int error) {
                Log.v("onError", "" + error);
                textView.setHint(R.string.dmp_voice_search_hint);
                alertController.dismiss();
            }

            @SuppressLint("UnknownNullness")
            @Override
            public void onResults(Bundle result) {
                // Only the first, highest-ranked result is used. Empty or missing results close
                // the dialog without calling the completion.
                ArrayList<String> bestResults = result
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (bestResults != null && !bestResults.isEmpty()) {
                    String bestResult = bestResults.get(0);
                    if (!TextUtils.isEmpty(bestResult)) {
                        textView.setText(bestResult);
                        textView.setHint(R.string.dmp_voice_search_hint);
                        Log.v("onResults", "" + bestResult);
                        completion.onResults(bestResult);
                    }
                }
                alertController.dismiss();
            }

            @SuppressLint("UnknownNullness")
            @Override
            public void onPartialResults(Bundle results) {
                ArrayList<String> bestResults = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (bestResults != null && !bestResults.isEmpty()) {
                    String bestResult = bestResults.get(0);
                    textView.setText(bestResult);
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
                Log.v("onEvent", "" + eventType);
            }
        });

        // Listening starts right after the dialog is shown. The close button stops and destroys
        // the recognizer as well as dismissing the dialog.
        speech.startListening(intent);

        closeImageView.setOnClickListener(v -> {
            alertController.dismiss();
            speech.stopListening();
            speech.destroy();
        });
    }

    /**
     * Clears the Auth0 credentials stored by the credentials manager and the account state. Only
     * with restartOnLogout does the activity restart, which shows the launch flow again.
     */
    private void logOut(boolean restartOnLogout) {
        DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
        Auth0 auth0Client = new Auth0(auth0.clientId, auth0.domain);
        AuthenticationAPIClient authenticationClient = new AuthenticationAPIClient(auth0Client);
        //noinspection ConstantConditions
        SecureCredentialsManager credentialsManager = new SecureCredentialsManager(this, authenticationClient, new SharedPreferencesStorage(this));
        credentialsManager.clearCredentials();
        accountHelper.makeLogOut();
        if (restartOnLogout) {
            restartActivity();
        }
    }

    /**
     * Sets launchState back to LOGIN and drops the cached fragments. It clears the intent's data
     * so a link is not handled twice, then finishes and relaunches the same intent with no
     * transition animation.
     */
    public void restartActivity() {
        launchState = LOGIN;
        watsonFragment = null;
        navigationController = null;

        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setData(null);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Casts the first fragment on the navigation stack to the home base class, so the home
     * fragment must be at the bottom. The flag makes it reopen the menu when the user comes back.
     */
    private void showHamburgerOnBack() {
        DMPBaseHomeFragment homeFragment = (DMPBaseHomeFragment) navigationController.getFragments().get(0);
        if (homeFragment != null) {
            homeFragment.showHamburgerOnNextResume(true);
        }
    }

    /**
     * Clears the reopen flag and pops back to the home fragment, closing every screen opened from
     * the menu.
     */
    public void handleHamburgerClose() {
        DMPBaseHomeFragment homeFragment = (DMPBaseHomeFragment) navigationController.getFragments().get(0);
        if (homeFragment != null) {
            homeFragment.showHamburgerOnNextResume(false);
            navigationController.popToRootFragment(true);
        }
    }

    /**
     * Loads the bundled about page into the menu web browser fragment with the title "About".
     */
    private FMSFragment getAboutFragment() {
        final DMPHamburgerWebBrowser whatsNewFragment = new DMPHamburgerWebBrowser();
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/files/about.html");
        bundle.putString("title", "About");
        whatsNewFragment.setArguments(bundle);
        return whatsNewFragment;
    }


    /**
     * Loads the bundled terms page with a localized title. This method is public, so other screens
     * can show the same terms.
     */
    public FMSFragment getToSFragment() {
        final DMPHamburgerWebBrowser tosFragment = new DMPHamburgerWebBrowser();
        Bundle bundle = new Bundle();
        bundle.putString("url", "file:///android_asset/files/tos.html");
        bundle.putString("title", getString(R.string.tos_title_terms_of_service));
        tosFragment.setArguments(bundle);
        return tosFragment;
    }

    /**
     * A new intent with the expired extra and an expired account shows login marked as expired.
     * Otherwise any URI shows plain login. The changes flag is then recorded, and the intent is
     * stored so getIntent returns it.
     */
    protected void handleNewIntent(Intent intent) {
        Uri uri = intent.getData();
        FMSLog.i("DMPMainActivity:handleNewIntent(" + (uri != null ? uri + ")" : ")"));
        if (intent.hasExtra("login_session_was_expired") && accountHelper.isAccountExpired()) {
            FMSLog.i("calling startLoginFragment because we had the EXPIRED_KEY extra, and the account is expired.");
            startLoginFragment(true);
        } else if (uri != null) {
            FMSLog.i("calling startLoginFragment because we had no url.");
            startLoginFragment();
        }

        if (intent.hasExtra("showChangesFragment")) {
            accountHelper.setNeedToShowChangesFragment(true);
        }

        this.setIntent(intent);
    }

    /**
     * Handles intents sent to the running instance instead of creating a new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Refreshes the location row before opening, so a profile change made while the menu was
     * closed shows up.
     */
    public void showMenu() {
        updateHamburgerLocation();
        drawerLayout.openDrawer(drawerGravity);
    }

    public void hideMenu() {
        drawerLayout.closeDrawer(drawerGravity);
    }

    /**
     * Opens the help URL in a separate web browser activity instead of a Custom Tab.
     */
    private void openHelpContent() {
        Intent intent = new Intent(DMPMainActivity.this, FMSSimpleWebBrowserActivity.class);
        intent.putExtra("url", getString(R.string.dynamed_menu_help_url));
        this.startActivity(intent);
    }

    /**
     * Cancels the update error subscription before the update helper is shut down.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        errorSubscription.unsubscribe();

        DMPUpdateHelper.getInstance().destroy();
    }

    /**
     * Lets the root fragment handle Back first. The system handles it only when there is no root
     * fragment or the root declines it.
     */
    @Override
    public void onBackPressed() {
        FMSFragment rootFragment = getRootFragment();

        if ((rootFragment == null) || (!rootFragment.handleBackButton(true))) {
            super.onBackPressed();
        }
    }

    /**
     * Handles results from the web activity and the login activity; other request codes are only
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == WEBACTIVITY_REQUEST && resultCode == Activity.RESULT_OK) {
            boolean shouldShowWelcome = intent.getBooleanExtra("showWelcome", false);
            boolean shouldShowDocument = intent.hasExtra("url");
            if (shouldShowWelcome || shouldShowDocument) {
                if (shouldShowDocument) {
                    this.getIntent().setData(Uri.parse(intent.getStringExtra("url")));
                    this.updateLaunchState();
                }
            } else {
                this.finish();
            }
        }
        // Each login result is checked here, whatever happened in the web activity branch above.
        if (requestCode == LOGIN_ACTIVITY_REQUEST) {
            // 0 is RESULT_CANCELED and −1 is RESULT_OK. Cancelling login closes the app; success
            // replaces the intent with a plain one for this activity, so that its data is not
            // handled again and onStart and restartActivity still have an intent to read.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else if (resultCode == Activity.RESULT_OK) {
                setIntent(new Intent(this, DMPMainActivity.class));
            }
        }
    }

    /**
     * Opens search with no initial query; the voice flag is not set.
     */
    public void showSearchFragment() {
        showSearchFragment(null, false);
    }

    /**
     * Presents the search screen on the UI thread. A bundle is built only for a non-null query, so
     * initiateVoiceSearch takes effect only when a query is given.
     */
    public void showSearchFragment(final String initialQuery,
                                   final boolean initiateVoiceSearch) {
        runOnUiThread(() -> {
            Bundle bundle = null;
            if (initialQuery != null) {
                bundle = new Bundle();
                bundle.putString("key_search_text", initialQuery);
                bundle.putBoolean("key_voice_search", initiateVoiceSearch);
            }

            DMPBaseFragment searchFragment = DMPBaseFragment.newInstance(DMPSearchFragment.class,
                                                                         null,
                                                                         bundle
            );
            present(searchFragment, true, null);
        });
    }

    /**
     * Presents a web browser with the caller's bundle and, once it is shown, puts the tinted logo
     * in its navigation bar as the title.
     */
    public void showBrowserFragment(final Bundle bundle) {
        FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
        fragment.setArguments(bundle);
        present(fragment, true, () -> {
            ImageView imageView = new ImageView(DMPMainActivity.this);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.dmp_logo));
            imageView.setColorFilter(ContextCompat.getColor(DMPMainActivity.this, R.color.fmsTintColor));
            LinearLayout.MarginLayoutParams params = new LinearLayout.MarginLayoutParams(FMSDevice.dpToPx(DMPMainActivity.this, 100), LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(2, 2, 2, 2);
            imageView.setLayoutParams(params);
            fragment.getNavigationBar().setCustomTitleView(imageView);
        }
        );
    }

    /**
     * Flattens the ordered sections into the bundle. For example, {"a":"x","b":"y"} gives keys
     * ["a","b"] and entries a="x", b="y". The LinkedHashMap keeps the key order, and the document
     * identity is stored beside them.
     */
    public void showDocumentKeySectionsFragment(final DMPDocumentId documentId,
                                                final String title,
                                                final LinkedHashMap<String, String> keySections,
                                                final String originalSearchString) {
        DMPDocumentKeySectionsFragment keySectionsFragment = new DMPDocumentKeySectionsFragment();
        Bundle bundle = new Bundle();
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : keySections.keySet()) {
            keys.add(key);
            bundle.putString(key, keySections.get(key));
        }
        bundle.putStringArrayList("keys", keys);
        bundle.putInt("documentId", documentId.getPackedId());
        bundle.putString("contentId", documentId.getContentId());
        bundle.putString("syvirexId", documentId.getSyvirexId());
        bundle.putString("title", title);
        bundle.putString("searchTerm", originalSearchString);
        keySectionsFragment.setArguments(bundle);

        present(keySectionsFragment, true, null);
    }

    /**
     * Shows the timeout and no-update text as a non-fatal error.
     */
    public void showInternetConnectionError() {
        alertDialogHelper.showErrorMessage(this,
                                           getString(R.string.error_time_out),
                                           getString(R.string.error_time_out_connection_cant_fatchUpdates)
        );
    }

    /**
     * Sends feedback with attachments behind a blocking indicator. On failure it offers Retry,
     * which calls this method again with the same feedback and attachments.
     */
    public void sendFeedback(final FMSFeedback feedback, final Collection<FMSFeedbackAttachment> attachments) {
        final FMSActivityIndicator indicator = new FMSActivityIndicator(this, null, null);
        indicator.show();
        (new FMSFeedbackSessionController(null)).sendFeedback(feedback, attachments, true, resp -> {
            indicator.hide();
            if (resp.success) {
                alertDialogHelper.showFeedbackSuccessMessage(this);
            } else {
                runOnUiThread(() -> {
                    FMSAlertController errorAlertController = new FMSAlertController(this,
                                                                                     resp.error.type,
                                                                                     resp.error.description,
                                                                                     FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                    );

                    errorAlertController.addAction(new FMSAlertAction(R.string.fms_retry,
                                                                      FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                                                                      (act) -> sendFeedback(feedback, attachments)
                    ));
                    errorAlertController.addAction(new FMSAlertAction(R.string.fms_cancel,
                                                                      FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                                                      null
                    ));

                    errorAlertController.show();
                }
                );
            }
        }
        );
    }

    /**
     * Pushes the custom skill screen when the document maps to a skill. Otherwise an alert is
     * shown, and runOnSuccess runs only from its OK action.
     */
    public void openDHACustomSkill(final DMPCustomDocument document, final Runnable runOnSuccess) {
        DHACustomSkill customSkill = DMPApplication.getInstance().getDHACustomSkill(document);
        if (customSkill != null) {
            DHACustomSkillsFragment customSkillsFragment = new DHACustomSkillsFragment();
            customSkillsFragment.setCustomSkill(customSkill);

            getNavigationController().push(customSkillsFragment, true);
        } else {
            FMSAlertController alertController = new FMSAlertController(this,
                                                                        R.string.dmp_custom_document_failed_title,
                                                                        R.string.dmp_custom_document_failed_message,
                                                                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
            );

            alertController.addAction(new FMSAlertAction(R.string.fms_ok,
                                                         FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                                         (act -> {
                                                             if (runOnSuccess != null) {
                                                                 runOnSuccess.run();
                                                             }
                                                         })
            ));

            alertController.show();
        }
    }

    /**
     * Opens a document in the article or document viewer. Document IDs in the category exclusions
     * are ignored silently. Non-guest accounts may also count the open toward a feedback prompt.
     */
    public void openDocumentWithAnchorAndTitle(final DMPDocumentId documentId,
                                               final String anchorName,
                                               final String documentTitle,
                                               final boolean isJavaScript) {
        if (DMPApplication.getInstance().getCategoryExclusions().contains(documentId.getSyvirexId()))
            return;

        if (!accountHelper.isItGuestAccessAccount()) {
            boolean feedbackPrompted = false;
            Uri promptUri = FMSFeedbackPromptTracker.getUri();
            // At most two opens are counted in any two-hour window (7,200,000 ms). For example,
            // with stamps at 9h and 7h and now 10h, the cutoff is 8h, so the older 7h stamp
            // becomes 10h and the open counts. An open at 10.5h then finds both stamps newer than
            // 8.5h and is not counted.
            long msA = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs0);
            long msB = FMSPreferences.preferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs1);
            long ms = System.currentTimeMillis();
            long cutoff = ms - 7200000L;
            if (msA < cutoff || msB < cutoff) {
                // The older of the two stamps is replaced, so the other keeps the earlier counted
                // open.
                if (msA < msB) {
                    FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs0, ms);
                } else {
                    FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kFeedbackTrackerMs1, ms);
                }

                feedbackPrompted = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(promptUri).incrementTrackingCount();
            }

            // The prompt activity opens 300 ms later, on top of the document pushed below, and
            // receives the prompt URI as a string.
            if (feedbackPrompted) {
                try {
                    new Handler().postDelayed(() -> {
                        Intent intent = new Intent(DMPMainActivity.this, FMSPromptForFeedbackActivity.class);
                        intent.putExtra("uri", promptUri.toString());
                        startActivity(intent);
                    }, 300);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        Bundle bundle = new Bundle();
        bundle.putInt("docId", documentId.getPackedId());
        bundle.putString("contentId", documentId.getContentId());
        bundle.putString("syvirexId", documentId.getSyvirexId());
        // The same argument is either JavaScript to run or an anchor to scroll to, chosen by
        // isJavaScript. A null anchor adds neither key.
        if (anchorName != null) {
            if (isJavaScript) {
                bundle.putString("javascriptToCall", anchorName);
            } else {
                bundle.putString("anchorName", anchorName);
            }
        }
        if (documentTitle != null) {
            bundle.putString("title", documentTitle);
        }

        // Leaves a Sentry breadcrumb so error reports show which topic was opened last.
        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setLevel(SentryLevel.INFO);
        breadcrumb.setCategory("topic");
        breadcrumb.setMessage("Opened Topic " + documentTitle + ".");
        Sentry.addBreadcrumb(breadcrumb);

        DMPBaseFragment fragment;
        // Type 1 is an article
        if (documentId.getType() == DMPDocumentId.dtArticle) {
            fragment = DMPBaseFragment.newInstance(DMPArticleFragment.class, "", bundle);
        } else {
            fragment = DMPBaseFragment.newInstance(DMPDocumentFragment.class, "", bundle);
        }
        getNavigationController().push(fragment, true);
    }

    /**
     * On every resume, this hides the indicator and, once home, re-authenticates an expired
     * account. It also applies the managed restrictions: it re-validates the enterprise token,
     * applies the storage option and sets the CME button flag.
     */
    @Override
    public void onResume() {
        super.onResume();

        activityIndicator.hide();

        // Runs only on the home screen, and only while no expiry alert exists, since
        // expiryAlertController is not reset on this instance.
        if (launchState == MAIN &&
                (expiryAlertController == null) &&
                accountHelper.isAccountExpired()) {

            // Shared failure handler. A true argument means the token lacked required scopes and
            // picks that message; false shows the session-expired text. OK logs out and restarts,
            // and so does a show that fails for lack of a window.
            DMPApigeeNetworkLoginFailureCallback onFailure = showPopup -> runOnUiThread(() -> {
                int refId_title = R.string.dmp_session_expired_title;
                int refId_msg = R.string.dmp_session_expired_message;

                if (showPopup) {
                    refId_title = R.string.dmp_auth0_required_scopes_missing_title;
                    refId_msg = R.string.dmp_auth0_required_scopes_missing_message;
                }

                expiryAlertController = new FMSAlertController(DMPMainActivity.this, refId_title, refId_msg, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                expiryAlertController.addAction(new FMSAlertAction(R.string.fms_ok,
                                                                  FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                                                                  (act) -> {
                                                                      FMSLog.i("Calling logOut because the session expired.");
                                                                      logOut(true);
                                                                  }
                ));

                try {
                    expiryAlertController.show();
                } catch (WindowManager.BadTokenException ex) {
                    FMSLog.i("Calling logOut because the session expired and we had a bad window token.");
                    logOut(true);
                }
            });

            // The last used sign-in tab decides the renewal: the network login path or an Auth0
            // refresh.
            String prevTabType = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                                                 DMPAuthenticationFragment.kLastAuthenticationTabType
            );

            // Tab type 1 is IP authentication
            if (prevTabType.contentEquals(DMPAuthenticationFragment.tabTypeToString(DMPAuthenticationFragment.APIGEE_INSTITUTIONAL_NETWORK))) {
                attemptApigeeNetworkLogin(() -> FMSLog.i("Successfully re-authenticated with apigee IP auth"), onFailure);
            } else {
                // With no stored access token, nothing is attempted and no alert is shown.
                String oldAccessTokenString = accountHelper.getAuth0AccessToken();
                if (!TextUtils.isEmpty(oldAccessTokenString)) {

                    DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
                    Auth0 auth0Client = new Auth0(auth0.clientId, auth0.domain);
                    AuthenticationAPIClient authenticationClient = new AuthenticationAPIClient(auth0Client);
                    //noinspection ConstantConditions
                    final SecureCredentialsManager credentialsManager = new SecureCredentialsManager(this, authenticationClient, new SharedPreferencesStorage(this));
                    if (credentialsManager.hasValidCredentials()) {
                        if (FMSUtils.isOnline()) {
                            DMPTelemetry.getInstance().addTelemetryEntry(kEventRefreshAuth0CredsFromManager);
                            // Same renewal as the SPLASH step, except that success does not touch
                            // the launch flow and failure shows the expiry alert instead of
                            // logging out at once.
                            credentialsManager.getCredentials(new BaseCallback<Credentials, CredentialsManagerException>() {
                                @Override
                                public void onSuccess(@SuppressLint("UnknownNullness") Credentials creds) {
                                    final String refreshToken = creds.getRefreshToken();
                                    if (TextUtils.isEmpty(refreshToken)) {
                                        FMSLog.e("empty refresh token: ");
                                    } else {
                                        FMSLog.e("new refresh token received");
                                        FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                                                           kRefreshToken,
                                                                           refreshToken
                                        );
                                    }

                                    String accessTokenString = creds.getAccessToken();
                                    if (accessTokenString.isEmpty()) {
                                        FMSLog.e("SecureCredentialsManager.getCredentials() succeeded, but there was no access token.");
                                    } else {
                                        // Set the expires based on the access token.  If we can't
                                        // determine the expires by parsing the access JWT, default
                                        // to 90 days from now.
                                        DMPJWT accessJWT = new DMPJWT(accessTokenString);
                                        long accessTokenExpires = Calendar.getInstance().getTimeInMillis() + DateUtils.DAY_IN_MILLIS * 90;

                                        Date accessJWTExpiresAt = accessJWT.getExpiresAt();
                                        if (accessJWTExpiresAt != null) {
                                            accessTokenExpires = accessJWTExpiresAt.getTime();
                                            FMSLog.e("Access token expires at " + FMSDate.stringFromDate(
                                                    accessJWTExpiresAt));
                                        }

                                        JsonObject selectedProfile = accessJWT.getSelectedProfile();
                                        String custId = "";
                                        try {
                                            custId = selectedProfile.get("custId").getAsString();
                                        } catch (Throwable t) {
                                            FMSLog.e("Error while getting the custId.", t);
                                        }

                                        String oldIdTokenString = idToken(creds);

                                        logMobileAuthenticationSucceededEvent(oldAccessTokenString, accessTokenString, oldIdTokenString, "refresh");
                                        accountHelper.updateAuthentication(custId,
                                                                           accessTokenExpires,
                                                                           accessTokenString,
                                                                           oldIdTokenString,
                                                                           accountHelper.getAuthMethod()
                                        );
                                    }
                                }

                                @Override
                                public void onFailure(@SuppressLint("UnknownNullness") CredentialsManagerException ex) {
                                    HashMap<String, String> telemetryMap = new HashMap<>();
                                    Throwable cause = ex.getCause();
                                    if (cause instanceof AuthenticationException) {
                                        AuthenticationException authEx = (AuthenticationException) cause;
                                        String errorCode = authEx.getCode();
                                        telemetryMap.put("error", authEx.getDescription());
                                        telemetryMap.put("error_code", errorCode);
                                    } else {
                                        telemetryMap.put("error", ex.getMessage());
                                    }

                                    FMSApplication app = FMSApplication.getInstance();
                                    String version = app.getVersionName() + "-" + app.getVersionCode();
                                    telemetryMap.put("build_version", version);

                                    DMPTelemetry.getInstance().addTelemetryEntry(kEventAuth0RefreshFailed, telemetryMap);
                                    FMSLog.e("onResume: SecureCredentialsManager.getCredentials() failed",
                                             ex
                                    );
                                    FMSLog.e("Error message: " + telemetryMap.get("error"));

                                    logMobileAuthenticationFailedEvent(oldAccessTokenString, "onResume: SecureCredentialsManager.getCredentials() failed", "refresh");

                                    onFailure.run(false);
                                }
                            }
                            );
                        } else {
                            // Offline, the renewal is skipped and no alert is shown; the next
                            // resume tries again.
                            FMSLog.i("Not attempting to refresh the token because we appear to be offline.");
                        }
                    } else {
                        // Credentials that are not valid go straight to the session-expired alert.
                        onFailure.run(false);
                    }
                }
            }
        }

        // Managed app restrictions. "fmstoken" holds an enterprise login token and
        // "storage_option" a preset content choice. Keys that are not set give null.
        RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(RESTRICTIONS_SERVICE);
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        final String enterpriseToken = restrictions.getString("fmstoken");
        if (enterpriseToken != null) {
            // Re-login is needed when the managed token differs from the last validated one, or
            // when the current access token expires within an hour. For example, an expiry 30
            // minutes away is before now plus 60 minutes, so a login is done.
            boolean needToLogin = !enterpriseToken.contentEquals(oldEnterpriseToken);
            if (!needToLogin) {
                String accessTokenString = accountHelper.getAuth0AccessToken();
                if (!TextUtils.isEmpty(accessTokenString)) {
                    DMPJWT accessJWT = new DMPJWT(accessTokenString);
                    Date expiresAt = accessJWT.getExpiresAt();
                    if (expiresAt != null) {
                        long nowMS = System.currentTimeMillis();
                        needToLogin = expiresAt.before(new Date(nowMS + DateUtils.HOUR_IN_MILLIS));
                    }
                }
            }

            // Validation is skipped offline, and retried on the next resume because
            // oldEnterpriseToken is not updated.
            if (needToLogin && FMSUtils.isOnline()) {
                String oldAccessTokenString = accountHelper.getAuth0AccessToken();
                String deviceId = DeviceInfo.getInstance().getDeviceID();
                DMPValidateLoginTokenRequest request = new DMPValidateLoginTokenRequest(enterpriseToken, "enterprise", deviceId);
                DMPProtocol.sendValidateLoginTokenRequest(request, new DMPValidateLoginTokenResponseListener() {
                    @Override
                    public void validateLoginTokenWasSuccessful(final DMPValidateLoginTokenRequest request,
                                                                final DMPValidateLoginTokenResponse response) {
                        FMSLog.i("Successfully re-authenticated with an EMM token");
                        logMobileAuthenticationSucceededEvent(oldAccessTokenString, response.access_token, null, "enterprise");
                        // The token is recorded as validated only on success, so a failure is
                        // retried on each online resume.
                        accountHelper.updateAuthentication(response, "fmstoken");
                        oldEnterpriseToken = enterpriseToken;
                    }

                    @Override
                    public void validateLoginTokenDidFail(final DMPValidateLoginTokenRequest request,
                                                          final FMSWebserviceCommonResponsePayload error) {
                        FMSLog.i("Failed to re-authenticate with an EMM token: " + error.error.description);
                        logMobileAuthenticationFailedEvent(oldAccessTokenString, error.error.description, "enterprise");
                    }
                }
                );
            }
        }

        String storageOption = restrictions.getString("storage_option");
        if (storageOption != null) {
            FMSLog.v("Preset Storage Option: " + storageOption);
            // Only "full" and "partial" are applied; other values are logged and ignored.
            if (storageOption.equals("full") || storageOption.equals("partial")) {
                setStorageOptionFromAppRestrictions(storageOption);
            }
        }

        // Read again on each resume, so a removed restriction re-enables the button unless an
        // enterprise token is still set.
        shouldDisableCMEButton = restrictions.getBoolean("disable_ce", false);
        // If we logged in with an EMM token, show/hide rules no longer apply. CME button should
        // be hidden.
        if (enterpriseToken != null) {
            shouldDisableCMEButton = true;
        }
    }

    public boolean shouldDisableCMEButton() {
        return shouldDisableCMEButton;
    }

    /**
     * "full" selects every asset category and any other value the categories without images. Both
     * set the database mode to "full", skip the install options screen and start an update check.
     */
    private void setStorageOptionFromAppRestrictions(String storageOption) {
        if (storageOption.equals("full")) {
            localAssetCategories.set(AssetCategoriesHelper.ALL_CATEGORIES);
        } else {
            localAssetCategories.set(AssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE);
        }

        databaseMode.set("full");
        isNeedToShowInstallOptions.set(false);

        DMPUpdateHelper.getInstance().checkForUpdates();
    }

    /**
     * Requests an access token from the network login endpoint on a background thread and
     * stores it if it carries all required scopes.
     */
    public void attemptApigeeNetworkLogin(final Runnable successAction, final DMPApigeeNetworkLoginFailureCallback failureAction) {
        // Offline, the method returns at once and neither callback runs.
        if (!FMSUtils.isOnline()) {return;}

        // The request and both callbacks run on this new thread, so UI work in the callbacks must
        // be posted to the UI thread, as onResume's failure handler does.
        Thread t = new Thread(() -> {
            Request.Builder rb = new Request.Builder();
            String oldAccessTokenString = accountHelper.getAuth0AccessToken();

            Request networkLoginRequest =
                    rb.url(getString(R.string.apigee_network_login_url))
                      .get()
                      .build();

            Call networkLoginCall = FMSApplication.getInstance()
                                                  .sharedHttpClient()
                                                  .newCall(networkLoginRequest);

            try {
                Response networkLoginResponse = networkLoginCall.execute();
                if (networkLoginResponse.isSuccessful()) {
                    // optString yields an empty string when the response has no access_token; that
                    // token then goes through the same checks as any other.
                    String newAccessToken = new JSONObject(networkLoginResponse.body()
                                                                               .string()
                    ).optString("access_token");
                    DMPJWT accessJWT = new DMPJWT(newAccessToken);
                    long accessTokenExpires = Calendar.getInstance().getTimeInMillis() + DateUtils.DAY_IN_MILLIS * 90;

                    Date accessJWTExpiresAt = accessJWT.getExpiresAt();
                    if (accessJWTExpiresAt != null) {
                        accessTokenExpires = accessJWTExpiresAt.getTime();
                    }

                    JsonObject selectedProfile = accessJWT.getSelectedProfile();
                    String custId = "";
                    try {
                        custId = selectedProfile.get("custId").getAsString();
                    } catch (Throwable throwable) {
                        FMSLog.e("Error while getting the custId.", throwable);
                    }

                    // Every configured required scope must be in the token. One missing scope
                    // rejects it.
                    boolean accessTokenIsFine = true;
                    Set<String> scopes = accessJWT.getScopes();

                    String[] requiredScopes = DMPConfig.getInstance().getAuth0().requiredScopes;
                    for (String scope : requiredScopes) {
                        if (!scopes.contains(scope)) {
                            accessTokenIsFine = false;
                            break;
                        }
                    }

                    if (accessTokenIsFine) {
                        logMobileAuthenticationSucceededEvent(oldAccessTokenString, newAccessToken, null, "ip");
                        accountHelper.updateAuthentication(custId,
                                                           accessTokenExpires,
                                                           newAccessToken,
                                                           "",
                                                           "ip"
                        );
                        // The token is stored with an empty ID token and the "ip" method before
                        // the success action runs.
                        successAction.run();
                    } else {
                        logMobileAuthenticationFailedEvent(oldAccessTokenString, "Required scopes were not fulfilled.", "ip");
                        // true tells the handler the login worked but scopes were missing. A
                        // non-2xx response or any exception passes false.
                        failureAction.run(true);
                    }
                } else {
                    logMobileAuthenticationFailedEvent(oldAccessTokenString, "Request failed:" + networkLoginResponse.code(), "ip");
                    failureAction.run(false);
                }
            } catch (Exception e) {
                logMobileAuthenticationFailedEvent(oldAccessTokenString, "Request failed due to an exception", "ip");
                failureAction.run(false);
            }
        });

        t.start();
    }

    /**
     * Starts the Auth0 hosted login. On success it stores the new token when its scopes are
     * complete, saves the last tab as Auth0 sign-in and advances the launch flow. Offline it
     * returns without showing the indicator.
     */
    public void auth0WebAuth(final String connectionString,
                             final String promptString,
                             final HashMap<String, Object> authParams) {
        if (!FMSUtils.isOnline()) {return;}

        final DMPApplication app = DMPApplication.getInstance();

        activityIndicator.show();
        DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();

        // The Auth0 client is built once per activity instance and reused for later web logins.
        if (auth0Client == null) {
            auth0Client = new Auth0(auth0.clientId, auth0.domain);
        }

        // The caller's map is changed in place: "prompt" is added to it.
        authParams.put("prompt", promptString);
        final String oldAccessTokenString = accountHelper.getAuth0AccessToken();
        // Telemetry type: prompt "login" logs as "login"; any other prompt is taken as a location
        // switch.
        final String type = promptString.equals("login")
                            ? "login"
                            : "location-switch";
        AuthenticationAPIClient authenticationClient = new AuthenticationAPIClient(auth0Client);
        final SecureCredentialsManager credentialsManager = new SecureCredentialsManager(this, authenticationClient, new SharedPreferencesStorage(this));

        String scheme = getString(R.string.auth0_scheme);

        final WebAuthProvider.Builder builder =
                WebAuthProvider.login(auth0Client)
                               .withScheme(scheme)
                               .withParameters(authParams)
                               .withScope(auth0.scope)
                               .withAudience(auth0.audience);
        // A null connection lets the hosted page offer its own choice of connection.
        if (connectionString != null) {
            builder.withConnection(connectionString);
        }

        builder.start(DMPMainActivity.this, new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onFailure(final AuthenticationException exception) {
                // Failure logs telemetry, then hides the indicator and shows the message in a
                // toast on the UI thread.
                logMobileAuthenticationFailedEvent(oldAccessTokenString, exception.getMessage(), type);
                runOnUiThread(() -> {
                    activityIndicator.hide();
                    Toast.makeText(DMPMainActivity.this, "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    FMSLog.e("Auth0 error occurred", exception);
                });
            }

            @Override
            public void onSuccess(@SuppressLint("UnknownNullness") final Credentials credentials) {

                final String refreshToken = credentials.getRefreshToken();
                if (TextUtils.isEmpty(refreshToken)) {
                    FMSLog.e("empty refresh token: ");
                } else {
                    FMSLog.e("new refresh token received");
                    FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                                       kRefreshToken,
                                                       refreshToken
                    );
                }

                // Set the expires based on the access token.  If we can't
                // determine the expires by parsing the access JWT, default
                // to 90 days from now.
                String accessTokenString = credentials.getAccessToken();
                DMPJWT accessJWT = new DMPJWT(accessTokenString);
                long accessTokenExpires = Calendar.getInstance().getTimeInMillis() + DateUtils.DAY_IN_MILLIS * 90;

                Date accessJWTExpiresAt = accessJWT.getExpiresAt();
                if (accessJWTExpiresAt != null) {
                    accessTokenExpires = accessJWTExpiresAt.getTime();
                }

                DMPConfig.Auth0 auth0 = DMPConfig.getInstance().getAuth0();
                JsonObject selectedProfile = accessJWT.getSelectedProfile();
                String custId = "";
                try {
                    custId = selectedProfile.get("custId").getAsString();
                } catch (Throwable t) {
                    FMSLog.e("Error while getting the custId.", t);
                }

                // The scope check matches attemptApigeeNetworkLogin. A token that fails it is not
                // stored, and only an alert is shown.
                boolean requiredScopesFulfilled = true;
                Set<String> scopes = accessJWT.getScopes();

                for (String scope : auth0.requiredScopes) {
                    if (!scopes.contains(scope)) {
                        requiredScopesFulfilled = false;
                        break;
                    }
                }

                if (!requiredScopesFulfilled) {
                    logMobileAuthenticationFailedEvent(oldAccessTokenString, "required scopes weren't fulfilled", type);

                    runOnUiThread(() -> {
                        FMSAlertController alertController = new FMSAlertController(DMPMainActivity.this,
                                                                                    R.string.dmp_auth0_required_scopes_missing_title,
                                                                                    R.string.dmp_auth0_required_scopes_missing_message,
                                                                                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                        );
                        alertController.addAction(new FMSAlertAction(R.string.fms_ok,
                                                                     FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                                                     null
                        ));
                        alertController.show();
                    });
                } else {
                    // A new login stores the token with auth method "pua", whatever was used
                    // before.
                    String oldIdTokenString = idToken(credentials);

                    logMobileAuthenticationSucceededEvent(oldAccessTokenString, accessTokenString, oldIdTokenString, type);
                    accountHelper.updateAuthentication(custId,
                                                       accessTokenExpires,
                                                       accessTokenString,
                                                       oldIdTokenString, "pua"
                    );

                    // The profile from the new token becomes the selected profile before the home
                    // screen and menu refresh on the UI thread; a token that names none leaves none.
                    if (selectedProfile != null) {
                        app.setSelectedProfile(selectedProfile);
                    }
                    runOnUiThread(() -> {
                        updateHomeFragment();
                        profileDidChange();
                    });
                }

                // Tab type 0 is PUA authentication
                FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME,
                                                   DMPAuthenticationFragment.kLastAuthenticationTabType,
                                                   DMPAuthenticationFragment.tabTypeToString(DMPAuthenticationFragment.AUTH0_SIGN_IN)
                );

                // Runs even when scopes were missing. In MAIN it only calls startHomeFragment,
                // which leaves the existing stack alone.
                runOnUiThread(() -> {
                    updateLaunchState();
                    activityIndicator.hide();
                });

                // Save the credentials on a lowest-priority background thread after a
                // two-second delay, so the UI is updated first.
                Thread t = new Thread(() -> {
                    try {Thread.sleep(2000);} catch (Exception ignored) {}
                    try {
                        credentialsManager.saveCredentials(credentials);
                    } catch (Throwable t1) {
                        FMSLog.e("credentialsManager.saveCredentials()", t1);
                    }
                }
                );
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }
        );
    }

    /**
     * Only the standard home fragment is refreshed, and the button cache is cleared first so its
     * update reads the new content sets.
     */
    void updateHomeFragment() {
        List<FMSFragment> fragments = getNavigationController().getFragments();
        if (!fragments.isEmpty()) {
            FMSFragment frag = fragments.get(0);
            if (frag instanceof DMPHomeFragment) {
                DMPHomeFragment homeFragment = (DMPHomeFragment) frag;
                homeButtonPlaceholders = null;
                homeFragment.updateUI();
            }
        }
    }

    /**
     * Builds the home buttons from the bundled JSON once and caches them. Each button or item is
     * kept only when its content set is installed.
     */
    public ArrayList<DMPHomeButtonPlaceholder> getHomeButtonPlaceholders() {
        if (homeButtonPlaceholders == null) {
            homeButtonPlaceholders = new ArrayList<DMPHomeButtonPlaceholder>();

            String fileString = DMPStorageHelper.getStringFromAssetsFile(this, "files/home_buttons.json");
            // Any parse error stops building, and the list keeps, and caches, the buttons added so
            // far.
            try {
                final JSONArray buttonDescriptions = new JSONArray(fileString);
                final int buttonCount = buttonDescriptions.length();
                final Set<String> contentIds = DMPApplication.getInstance().getContentIds();

                for (int i = 0; i < buttonCount; ++i) {
                    final JSONObject button = buttonDescriptions.getJSONObject(i);
                    final String type = button.getString("type");
                    boolean showButton = true;

                    // A category button is shown folded only if one of the content sets listed in
                    // "only-wrap-if-content-set-available" is fully available; otherwise its items
                    // are shown individually.
                    if (type.equals("category")) {
                        showButton = false;
                        // Each inner array is one alternative set of content IDs. For example,
                        // [["a","b"],["c"]] with installed {"a","c"} fails the first set but
                        // matches the second, so the category is shown folded.
                        JSONArray contentDepsArray = button.optJSONArray("only-wrap-if-content-set-available");
                        if (contentDepsArray != null) {
                            int contentDepsArrayCount = contentDepsArray.length();
                            for (int j = 0; j < contentDepsArrayCount; ++j) {
                                JSONArray depsArray = contentDepsArray.optJSONArray(j);
                                if (depsArray != null) {
                                    final int depsArrayCount = depsArray.length();
                                    Set<String> contentDeps = new HashSet<>();
                                    for (int k = 0; k < depsArrayCount; ++k) {
                                        contentDeps.add(depsArray.getString(k));
                                    }
                                    if (contentIds.containsAll(contentDeps)) {
                                        showButton = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (showButton) {
                        final DMPHomeButtonPlaceholder placeholder = new DMPHomeButtonPlaceholder(button);

                        // A folded category becomes one button marked isAFoldedCategory, kept only
                        // when its own content set is installed.
                        if (type.equals("category")) {
                            placeholder.isAFoldedCategory = true;
                        }

                        if (contentIds.contains(placeholder.contentId)) {
                            homeButtonPlaceholders.add(placeholder);
                        }
                    } else {
                        // An unfolded category adds its "items" one by one. This needs the
                        // category's content-id to be installed, and each item is filtered again
                        // by its own content set.
                        if (contentIds.contains(button.getString("content-id"))) {
                            final JSONArray subButtons = button.getJSONArray("items");
                            final int subButtonCount = subButtons.length();

                            for (int j = 0; j < subButtonCount; ++j) {
                                final DMPHomeButtonPlaceholder placeholder = new DMPHomeButtonPlaceholder(subButtons.getJSONObject(j));
                                if (contentIds.contains(placeholder.contentId)) {
                                    homeButtonPlaceholders.add(placeholder);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return homeButtonPlaceholders;
    }


    /**
     * Lazily created by auth0WebAuth and reused by later calls on this instance.
     */
    private Auth0 auth0Client;

    /**
     * Mobile authentication telemetry events
     */

    public static void logMobileAuthenticationSucceededEvent(String oldAccessTokenString,
                                                             String newAccessTokenString,
                                                             String newIdTokenString,
                                                             String type) {
        // Both tokens are parsed even when empty or null. Enterprise and network logins pass null
        // for the ID token, and "idtoken" records whether an ID token parsed as valid.
        DMPJWT accessJWT = new DMPJWT(newAccessTokenString);
        DMPJWT idJWT = new DMPJWT(newIdTokenString);

        HashMap<String, String> telemetryMap = new HashMap<>();

        // Record the old access token duration if it is valid.
        if (!TextUtils.isEmpty(oldAccessTokenString)) {
            DMPJWT oldAccessJWT = new DMPJWT(oldAccessTokenString);
            if (oldAccessJWT.isValidToken()) {
                long currentTimeMS = System.currentTimeMillis();
                long accessTokenExpiresAtMS = oldAccessJWT.getExpiresAt().getTime();
                // Minutes since the old token expired, rounded by adding half a minute. For
                // example, expiry 10 minutes ago gives (600,000 + 30,000) / 60,000 = 10. A token
                // not yet expired gives a negative value.
                long oldAccessTokenDurationMinutes = (currentTimeMS + DateUtils.MINUTE_IN_MILLIS / 2 - accessTokenExpiresAtMS) / DateUtils.MINUTE_IN_MILLIS;

                telemetryMap.put("duration", String.valueOf(oldAccessTokenDurationMinutes));
            }
        }

        // Profile, method and user fields are added only for tokens that parse as valid; otherwise
        // just the type and the idtoken flag are sent.
        if (accessJWT.isValidToken()) {
            String primaryAuthenticationMethod = accessJWT.getAuthMethodPrimary();
            String secondaryAuthenticationMethod = accessJWT.getAuthMethodSecondary();
            JsonObject selectedProfile = accessJWT.getSelectedProfile();

            telemetryMap.put("auth_method_primary", primaryAuthenticationMethod);
            telemetryMap.put("auth_method_secondary", secondaryAuthenticationMethod);
            // A valid token may have no selected profile; then its fields are not recorded. A
            // profile that is found always carries them (DMPJWT.getProfiles keeps no other).
            if (selectedProfile != null) {
                String custId = selectedProfile.get("custId").getAsString();
                String groupId = selectedProfile.get("groupId").getAsString();
                String profileId = selectedProfile.get("profileId").getAsString();

                telemetryMap.put("cust_id", custId);
                telemetryMap.put("group_id", groupId);
                telemetryMap.put("profile_id", profileId);
            }
        }

        if (idJWT.isValidToken()) {
            String userId = idJWT.getUserId();
            telemetryMap.put("user_id", userId);
        }

        telemetryMap.put("idtoken", String.valueOf(idJWT.isValidToken()));
        telemetryMap.put("type", type);

        DMPTelemetry.getInstance().addTelemetryEntry(kEventMobileAuthenticationSucceeded, telemetryMap);
    }

    /**
     * Records a failed login or refresh with the reason and type, plus the old token's duration
     * when the old token parses as valid.
     */
    public static void logMobileAuthenticationFailedEvent(String oldAccessTokenString, String reason, String type) {
        DMPJWT oldAccessJWT = new DMPJWT(oldAccessTokenString);
        HashMap<String, String> telemetryMap = new HashMap<>();

        if (oldAccessJWT.isValidToken()) {
            long currentTimeMS = System.currentTimeMillis();
            long accessTokenExpiresAtMS = oldAccessJWT.getExpiresAt().getTime();
            // Same rounding as the success event. For example, a token that expired 90 seconds ago
            // gives (90,000 + 30,000) / 60,000 = 2.
            long oldAccessTokenDurationMinutes = (currentTimeMS + DateUtils.MINUTE_IN_MILLIS / 2 - accessTokenExpiresAtMS) / DateUtils.MINUTE_IN_MILLIS;
            telemetryMap.put("duration", String.valueOf(oldAccessTokenDurationMinutes));
        }

        telemetryMap.put("reason", reason);
        telemetryMap.put("type", type);

        DMPTelemetry.getInstance().addTelemetryEntry(kEventMobileAuthenticationFailed, telemetryMap);
    }

}
