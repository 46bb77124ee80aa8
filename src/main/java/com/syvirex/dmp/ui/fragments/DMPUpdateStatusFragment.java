/*
 * Shows the state of app and content updates: the app version, the data version, the account name,
 * a user ID read from the token and the last update date. It also lets the user start an update
 * check. Each resume refills the views and starts a 10-second timer that refreshes them. Each
 * resume also subscribes to the update helper's progress, completion and availability streams, but
 * only the first time; those subscriptions last until onDestroy. A check started by the button
 * shows a blocking dialog until replies equal to the number of content IDs arrive, then opens an
 * update-available or not-required dialog. During a download, progress events swap the button for
 * a progress bar with a rough remaining time, and completion events swap them back.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.data.fragments.update.DMPUpdateStatus;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.net.response.DMPAppVersionResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.DMPUpdateState;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observer;
import rx.Subscription;
import rx.android.operators.OperatorConditionalBinding;

public class DMPUpdateStatusFragment extends DMPBaseFragment {
    /**
     * Kept across view recreation so onCreateView can hand back the same inflated tree instead of
     * inflating it again.
     */
    protected View mInflateView;

    private FMSTextView mTextViewAppVersion;
    private FMSTextView mTextViewUpdateStatusApp;
    private FMSTextView mTextViewAccountId;
    private FMSTextView mTextViewUserIdLabel;
    private FMSTextView mTextViewUserId;
    private FMSTextView mTextViewlastUpdate;
    private FMSTextView mTextViewProgressPercent;
    private FMSTextView mTextViewProgressTime;
    private FMSTextView textViewDataVersion;
    ProgressBar progressBarUpdate;
    LinearLayout update_progress_container_layout;
    private FMSButton buttonForceUpdateNow;
    /**
     * Created in each onResume and cancelled in onPause; a cancelled Timer cannot be rescheduled,
     * so every resume needs a new one.
     */
    Timer timer;
    DMPUpdateStatus updateStatus;
    /**
     * Time in ms of the last estimate sample; 0 means no sample yet, which calculateTime treats as
     * a start point ten minutes back.
     */
    private long previousTime = 0;
    Subscription progressSubscriber;
    Subscription completionSubscriber;
    Subscription updateAvailableSubscriber;
    /**
     * Indeterminate, non-cancelable dialog shown while an availability check runs; the
     * availability subscriber dismisses it on a full set of replies or on an error.
     */
    ProgressDialog pd;
    /**
     * Keeps the connection-error dialog to one per check; cleared on resume and on each button
     * press.
     */
    boolean isDialogShowing = false;
    DMPTelemetry telemetry;
    /**
     * Set when any reply in the current check reports a state other than NONE; it picks which
     * dialog ends the check.
     */
    private boolean anUpdateWasAvailable;
    /**
     * Counts UpdateAvailable replies in the current check; the decision is made when it equals the
     * number of content IDs.
     */
    private int updateAvailabilityCounter;
    DMPAccountHelper accountData;
    DMPBooleanPreference forceFullDownloadNextUpdate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateStatus = DMPUpdateStatus.getInstance();
        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        accountData = DMPAccountHelper.getInstance();
        telemetry = DMPTelemetry.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The first call inflates; later calls detach the kept view from its old parent, because a
        // view can have only one parent and attaching it again would throw.
        if (mInflateView == null) {
            mInflateView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.fragment_update_status_layout, container, false);
        } else {
            ViewGroup p = (ViewGroup) mInflateView.getParent();
            if (p != null) {
                p.removeView(mInflateView);
            }
        }

        return mInflateView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        String[] menuSettings = getResources().getStringArray(R.array.menu_settings);
        // Uses the second entry of the settings menu array, so the screen carries the name of that
        // menu item.
        String title = menuSettings[1];
        setFragmentTitle(title);

        mTextViewAccountId = mInflateView.findViewById(R.id.textViewAccountId);
        mTextViewUserIdLabel = mInflateView.findViewById(R.id.textViewUserIdLabel);
        mTextViewUserId = mInflateView.findViewById(R.id.textViewUserId);
        mTextViewlastUpdate = mInflateView.findViewById(R.id.textViewlastUpdate);
        mTextViewAppVersion = mInflateView.findViewById(R.id.textViewAppVersion);
        mTextViewUpdateStatusApp = mInflateView.findViewById(R.id.textViewUpdateStatusApp);
        textViewDataVersion = mInflateView.findViewById(R.id.textViewDataVersion);
        mTextViewProgressPercent = mInflateView.findViewById(R.id.textViewProgressPercent);
        mTextViewProgressTime = mInflateView.findViewById(R.id.textViewProgressTime);
        update_progress_container_layout = mInflateView.findViewById(R.id.update_progress_container_layout);
        buttonForceUpdateNow = mInflateView.findViewById(R.id.btn_check_for_updates);
        progressBarUpdate = mInflateView.findViewById(R.id.progressBarUpdate);

        // Only starts an availability check; the counter and flag are cleared here so replies from
        // an earlier check are not counted. pd exists by then because initProgressDialog runs
        // later in this method, before any tap can arrive.
        buttonForceUpdateNow.setOnClickListener(v1 -> {
            pd.show();
            isDialogShowing = false;
            updateAvailabilityCounter = 0;
            anUpdateWasAvailable = false;
            DMPUpdateHelper.getInstance().checkForUpdateAvailable();
        });

        setContentData();

        // The binding passes events on only while the fragment is added and its activity is not
        // finishing, so these callbacks do not touch the views of a screen that is going away.
        updateStatus.createObserverForAppVersionStatus().lift(new OperatorConditionalBinding<DMPAppVersionResponse, DMPUpdateStatusFragment>(this, f -> f.isAdded() && !f.getActivity().isFinishing())).subscribe(new Observer<DMPAppVersionResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed version query shows the same up-to-date text as a reply with no newer
                // version.
                mTextViewUpdateStatusApp.setText(getString(R.string.upd_app_update_status_updated));
            }

            @Override
            public void onNext(DMPAppVersionResponse appVersionResponse) {
                // Only a latest version strictly above the running version code counts as newer;
                // an equal number shows up-to-date.
                if (appVersionResponse.latest_version > DMPApplication.getInstance().getVersionCode()) {
                    // Needed so the anchor in the HTML text reacts to taps; without it the link is
                    // drawn but does nothing.
                    mTextViewUpdateStatusApp.setMovementMethod(LinkMovementMethod.getInstance());
                    String googlePlayLink = String.format("<a href='market://details?id=%s' target='top' >%s</a>", getActivity().getPackageName(), getString(R.string.upd_app_update_status_new_version));
                    mTextViewUpdateStatusApp.setText(Html.fromHtml(googlePlayLink));
                } else {
                    mTextViewUpdateStatusApp.setText(getString(R.string.upd_app_update_status_updated));
                }
            }
        });

        initProgressDialog();

        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            navigationController.setNavigationBarHidden(false);
            getNavigationItem().setTitle(getString(R.string.title_update_status));
        }
    }

    private void initProgressDialog() {
        pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setTitle(null);
        pd.setMessage(getString(R.string.progress_dialog_check_for_updates));
        pd.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setContentData();

        // Refreshes at once above, then every 10 s after a 10 s delay, so the online-dependent
        // button state and the last update text stay current.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer's own thread; getActivity is null after detaching,
                // and view changes must be posted to the UI thread.
                final Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(() -> setContentData());
                }
            }
        }, 10000, 10000);
        setupSubscribers();
        // Lets a new connection error show after returning to the screen.
        isDialogShowing = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh while the screen is not in front.
        timer.cancel();
        timer = null;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // setupSubscribers assigns all three after its single null guard, so a non-null
        // progressSubscriber is taken to mean that all three exist.
        if (progressSubscriber != null) {
            progressSubscriber.unsubscribe();
            completionSubscriber.unsubscribe();
            updateAvailableSubscriber.unsubscribe();
        }
    }

    private void setContentData() {
        mTextViewAppVersion.setText(updateStatus.getAppVersion());
        if(updateStatus.isUpdateWasHappen()){
            mTextViewlastUpdate.setText(updateStatus.getLastUpdateDateMsg());
        }else {
            mTextViewlastUpdate.setText(updateStatus.getUpdateStatusMessageWasNeverHappen());
        }
        // The data version shown is that of the default content ID only.
        DMPDatabaseHelper dbHelper = DMPDatabaseHelper.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
        textViewDataVersion.setText(dbHelper.getVersionDb());
        mTextViewAccountId.setText(accountData.getAccountName());

        // Hides the user ID rows first, so a value from an earlier refresh does not stay when the
        // token is now empty or yields no user ID.
        mTextViewUserId.setVisibility(View.GONE);
        mTextViewUserIdLabel.setVisibility(View.GONE);
        String idToken = accountData.getAuth0IdToken();
        if (!TextUtils.isEmpty(idToken)) {
            final DMPJWT jwt = new DMPJWT(idToken);
            final String userId = jwt.getUserId();
            if (userId != null) {
                mTextViewUserIdLabel.setVisibility(View.VISIBLE);
                mTextViewUserId.setVisibility(View.VISIBLE);
                mTextViewUserId.setText(userId);
            }
        }
        // The button is enabled only while online; the timer refresh rechecks this every 10 s.
        buttonForceUpdateNow.setEnabled(FMSUtils.isOnline());
    }

    /**
     * Subscribes once, at the first resume, and keeps the subscriptions until the fragment is
     * destroyed, so a check's result that arrives while the screen is paused still reaches it.
     */
    private void setupSubscribers() {
        if (progressSubscriber != null) {
            return;
        }
        DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();
        progressSubscriber = updateHelper.getObserverForUpdateProgress().subscribe(o -> {
            final Activity a = getActivity();
            if (a != null) {
                if (o instanceof UpdateEvents.UpdateDownloadProgress) {
                    a.runOnUiThread(() -> {
                        // The first progress event after a check or a re-entry swaps the button
                        // for the progress container; later events find it visible and skip this.
                        if ((update_progress_container_layout != null && update_progress_container_layout.getVisibility() == View.GONE)) {
                            hideButtonShowProgress();
                        }
                        UpdateEvents.UpdateDownloadProgress progress = (UpdateEvents.UpdateDownloadProgress) o;
                        // When progress comes in parts, the part's value replaces the overall one;
                        // the cast truncates, so 42.9 shows as 42.
                        int percentage = (int) progress.downloadProgressEvent.getProgress();
                        if (progress.downloadProgressEvent.isItProgressWithParts()){
                            percentage = (int) progress.downloadProgressEvent.getPartialProgress();
                        }
                        progressBarUpdate.setProgress(percentage);
                        mTextViewProgressPercent.setText("Updating " + percentage + "%");
                        String estTime = getEstimatedTime(percentage);
                        // An estimate comes back only for some percent values; otherwise the
                        // earlier "About" text stays.
                        if (estTime != null) {
                            mTextViewProgressTime.setText("About " + estTime);
                        }
                    });
                }
            }
        }, throwable -> {
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_status_frag_setup_subs_progress", throwable);
        });

        completionSubscriber = updateHelper.getObserverForUpdateComplete().subscribe(o -> {
            final Activity a = getActivity();
            if (a != null && o != null) {
                // Incremental download completions leave the progress showing; only other
                // completion events bring the button back.
                if (!(o instanceof UpdateEvents.UpdateIncrementalDownloadComplete)) {
                    a.runOnUiThread(() -> showButtonHideProgress());
                }
            }
        }, throwable -> {
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_status_frag_setup_subs_complete", throwable);
        });

        updateAvailableSubscriber = updateHelper.getObserverForUpdateCheckAvailable().subscribe(o -> {
            final Activity a = getActivity();
            if (a != null) {
                if (o instanceof UpdateEvents.UpdateAvailable) {
                    UpdateEvents.UpdateAvailable updateAvailable = (UpdateEvents.UpdateAvailable)o;
                    FMSLog.i("DMPUpdateStatusFragment, UpdateAvailable: " + updateAvailable.state);

                    // Example: with three content IDs, replies NONE, another state, NONE bring the
                    // count to 3 with the flag set, so the update-available dialog opens; three
                    // NONE replies open the not-required dialog.
                    updateAvailabilityCounter = updateAvailabilityCounter + 1;
                    if( updateAvailable.state != DMPUpdateState.UpdateContentState.NONE ) {
                        anUpdateWasAvailable = true;
                    }
                    if( updateAvailabilityCounter == DMPApplication.getInstance().getContentIds().size()){
                        a.runOnUiThread(() -> {
                                    if (pd.isShowing()) pd.dismiss();
                                    if (!anUpdateWasAvailable) {
                                        showDialogUpdateNotRequired();
                                    } else {
                                        showDialogUpdateAvailable();
                                    }
                                }
                        );
                    }
                } else if( o instanceof UpdateEvents.UpdateError) {
                    // An error dismisses the check dialog and shows the connection error once;
                    // later errors in the same check only dismiss.
                    a.runOnUiThread(() -> {
                                if (pd.isShowing()) pd.dismiss();
                                if (!isDialogShowing) {
                                    DMPMainActivity mainActivity = (DMPMainActivity) getActivity();
                                    mainActivity.showInternetConnectionError();
                                    isDialogShowing = true;
                                }
                            }
                    );
                }
            }
        }, throwable -> {
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_status_frag_setup_subs_update_available", throwable);
        });
    }

    /**
     * Forces a full download: it sets the preference before starting checkForUpdates, then makes
     * sure this screen is subscribed.
     */
    public void forceUpdateNow() {
        FMSLog.v("DMPUpdateStatusFragment: forceUpdateNow");
        DMPDatabaseHelper dbHelper = DMPDatabaseHelper.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId());
        // Records the data version in place before the forced download replaces it.
        telemetry.addTelemetryEntry("dm-content-update-forced", "current-version", dbHelper.getVersionDb());
        forceFullDownloadNextUpdate.set(true);
        DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();
        updateHelper.checkForUpdates();

        setupSubscribers();
        // Shows the progress area at once instead of waiting for the first progress event.
        hideButtonShowProgress();
    }

    private void hideButtonShowProgress(){
        update_progress_container_layout.setVisibility(View.VISIBLE);
        buttonForceUpdateNow.setVisibility(View.GONE);
    }

    private void showButtonHideProgress(){
        update_progress_container_layout.setVisibility(View.GONE);
        buttonForceUpdateNow.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the seconds field of the gap since the previous sample, so whole minutes drop out: a
     * 75 000 ms gap gives 15. The first call sets previousTime 600 000 ms back, exactly ten
     * minutes, which gives 0. Every call moves previousTime to now.
     */
    private int calculateTime(long currentMS){
        if(previousTime == 0){
            previousTime = (currentMS - 600000);
        }
        long differenceMilli = currentMS - previousTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(differenceMilli);
        previousTime = currentMS;
        return calendar.get(Calendar.SECOND);
    }

    private String getEstimatedTime(int percent){
        // Samples only at 0 and at multiples of 3. A sample's seconds are taken as the cost of one
        // 3-percent step and multiplied by the remaining steps using integer division. Example: at
        // 30% with 4 s, 4 × (70 / 3 = 23) = 92, which is above 60, so 92 / 60 = 1 gives "1
        // minute". At 90% with 2 s, 2 × 3 gives "6 seconds".
        if( percent == 0 || percent % 3 == 0 ) {
            int secondsforPercent = calculateTime(System.currentTimeMillis());
            if(secondsforPercent >= 1) {
                secondsforPercent = secondsforPercent * ((100 - percent) / 3);
                if (secondsforPercent > 60) {
                    secondsforPercent = secondsforPercent / 60;
                    return secondsforPercent + ((secondsforPercent == 1) ? " minute" : " minutes");
                } else {
                    return secondsforPercent + ((secondsforPercent == 1) ? " second" : " seconds");
                }
            } else if( percent == 0 ) {
                return 10 + " minutes";
            }
        }
        // null tells the caller to keep the previous text.
        return null;
    }

    private void showDialogUpdateAvailable() {
        final FragmentActivity context = getActivity();

        FMSAlertController controller = new FMSAlertController(context,
                R.string.update_available_title,
                R.string.update_available_description,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        // "Update now" runs the regular checkForUpdates. The full update goes through
        // forceUpdateNow, which also sets the full-download preference and shows progress. Cancel
        // has no handler, so it only closes the dialog.
        controller.addAction(new FMSAlertAction(
                R.string.btn_update_dialog_update_now,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                action -> {
                    DMPUpdateHelper.getInstance().checkForUpdates();
                }));

        controller.addAction(new FMSAlertAction(
                R.string.btn_update_dialog_full_update,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                action -> {
                    forceUpdateNow();
                }));

        controller.addAction(new FMSAlertAction(
                R.string.fms_cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                null));

        controller.show();

    }

    private void showDialogUpdateNotRequired() {
        final FragmentActivity context = getActivity();
        // Skips the dialog when the fragment is no longer attached.
        if (context != null) {
            FMSAlertController controller = new FMSAlertController(context,
                    R.string.update_not_required_title,
                    R.string.update_not_required_description,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            controller.addAction(new FMSAlertAction(
                    R.string.fms_cancel,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                    null));
            controller.addAction(new FMSAlertAction(
                    R.string.btn_update_dialog_full_update,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                    action -> forceUpdateNow()));
            controller.show();
        }
    }
    @Override
    public List<FMSBarButtonItem> getRightItems() {

        ArrayList<FMSBarButtonItem> items = new ArrayList<>();
        // The debouncing listener turns rapid taps into one close; the cast relies on the host
        // being a DMPMainActivity.
        items.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity) getActivity();
                if (activity != null) {
                    activity.handleHamburgerClose();
                }
            }
        }));
        return items;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        // The bottom bar stays hidden while this screen is on the navigation stack.
        return true;
    }
}
