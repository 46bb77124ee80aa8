/*
 * Lets the user pick an install size (lite, partial or complete) from the options listed in a
 * string array resource, and shows the download size of each. Continue stores the chosen operating
 * mode, clears the flag that shows this screen, starts an update check and makes the install
 * progress fragment the root. When only one option is configured, onViewCreated does the same
 * without asking the user. onResume requests sizes from a web service, one request per content id,
 * adds each reply to three running totals and shows them once all three are nonzero.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.response.DMPContentSizesResponse;
import com.syvirex.dmp.net.response.DMPContentSizesResponsePayload;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.updates.model.DMPService;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;

import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Lets a user choose an installation option.
 */

public class DMPInstallationOptionsFragment  extends DMPBaseFragment {

    View layoutLiteInstall;
    View layoutPartialInstall;
    View layoutFullInstall;
    Button buttonContinue;
    ImageView liteCheckmark;
    ImageView partialCheckmark;
    ImageView fullCheckmark;
    TextView liteSize;
    TextView partialSize;
    TextView fullSize;
    TextView titleMain;
    TextView introMain;


    /**
     * True when "minimal" is one of the configured options; Continue then sets the completion
     * alert whenever a larger mode is chosen.
     */
    boolean minimalIsAnOption = false;
    /**
     * Holds the selection until Continue writes it to the preference. Continue stays disabled
     * until a layout is tapped, so the starting MINIMAL value is never committed without a tap.
     */
    int temporaryOperatingMode = DMPOperatingMode.MINIMAL;
    long sizeAll; // all assets versions for all available languages
    long sizeWithoutImage; // assets without images for all available languages
    long sizeLite; // lite databases and assets without images for all available languages
    /**
     * Holds the size requests still in flight; fetchContentSizes clears it, which unsubscribes any
     * pending requests before new ones start.
     */
    CompositeSubscription sizeRequests = new CompositeSubscription();


    /**
     * Cleared once a mode is committed, on either the single-option path or the Continue path.
     */
    DMPBooleanPreference isNeedToShowInstallOptions = DMPDataModule.getInstance().provideIsNeedToShowInstallOptions();
    DMPBooleanPreference alertOnNextUpdateCompletion = DMPDataModule.getInstance().provideAlertOnNextUpdateCompletion();
    DMPIntPreference newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();

    public DMPInstallationOptionsFragment() {
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null root means the layout_ attributes of the layout's root element are
        // not applied against a parent.
        return inflater.inflate(R.layout.fragment_installation_options_layout, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.color.dmpPrimaryColor);

        buttonContinue = view.findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(v -> {
            FMSLog.i("Continue: setting the operating mode to " + DMPOperatingMode.modeToString(temporaryOperatingMode));
            newOperatingMode.set(temporaryOperatingMode);

            // For example, with options minimal and complete, choosing complete sets the alert.
            // With options partial and complete, the alert is never set because minimalIsAnOption
            // stays false.
            if (minimalIsAnOption && temporaryOperatingMode != DMPOperatingMode.MINIMAL) {
                alertOnNextUpdateCompletion.set(true);
            }

            isNeedToShowInstallOptions.set(false);
            DMPUpdateHelper.getInstance().checkForUpdates();
            DMPMainActivity activity = (DMPMainActivity) getActivity();
            activity.setRootFragment(new DMPInitialInstallProgressFragment());
            activity.updateLaunchState();
        });

        titleMain = view.findViewById(R.id.textViewTitleInstalling);
        introMain = view.findViewById(R.id.textViewIntroInstalling);
        layoutLiteInstall = view.findViewById(R.id.layoutLiteInstall);
        layoutPartialInstall = view.findViewById(R.id.layoutPartialInstall);
        layoutFullInstall = view.findViewById(R.id.layoutFullInstall);
        liteSize = view.findViewById(R.id.textViewLiteSize);
        partialSize = view.findViewById(R.id.textViewPartialSize);
        fullSize = view.findViewById(R.id.textViewFullSize);
        liteCheckmark = view.findViewById(R.id.imageViewLiteCheckmark);
        partialCheckmark = view.findViewById(R.id.imageViewPartialCheckmark);
        fullCheckmark = view.findViewById(R.id.imageViewFullCheckmark);

        // On a new instance the totals are zero, so setButtonsText returns early and the fetch
        // started in onResume fills the labels later. If this instance already holds a finished
        // fetch, the sizes show at once.
        setIntrosText();
        setButtonsText();

        // Everything starts hidden and disabled; the loop below reveals only the configured
        // layouts.
        buttonContinue.setEnabled(false);
        layoutLiteInstall.setVisibility(View.GONE);
        layoutPartialInstall.setVisibility(View.GONE);
        layoutFullInstall.setVisibility(View.GONE);


        // Default the initial operating mode based on client XML configuration

        // Get selected installation options from resources
        String[] options = getResources().getStringArray(R.array.install_options);

        // If there is only one option, install without user input
        boolean singleOption = (options.length == 1);
        // Commits the one configured mode and moves on straight away. An unrecognised name leaves
        // the stored mode unchanged but still moves on.
        if (singleOption) {
            String singleMode = options[0];
            if (singleMode.equals("minimal")) {
                minimalIsAnOption = true;
                newOperatingMode.set(DMPOperatingMode.MINIMAL);
            } else if (singleMode.equals("partial")) {
                newOperatingMode.set(DMPOperatingMode.PARTIAL);
            } else if (singleMode.equals("complete")) {
                newOperatingMode.set(DMPOperatingMode.COMPLETE);
            }

            isNeedToShowInstallOptions.set(false);
            DMPUpdateHelper.getInstance().checkForUpdates();
            DMPMainActivity activity = (DMPMainActivity) getActivity();
            activity.setRootFragment(new DMPInitialInstallProgressFragment());
            activity.updateLaunchState();

            // Skips the button setup, which is not needed when the user has no choice to make.
            return;
        }

        // Set up the buttons, setting visibility per configured options
        for (String mode : options) {
            // Each recognised name reveals its layout and gives it a listener that shows only its
            // own checkmark, records its mode and enables Continue. Unrecognised names are
            // skipped, so their layouts stay hidden.
            if (mode.equals("minimal")) {
                minimalIsAnOption = true;
                layoutLiteInstall.setOnClickListener(v -> {
                    liteCheckmark.setVisibility(View.VISIBLE);
                    partialCheckmark.setVisibility(View.GONE);
                    fullCheckmark.setVisibility(View.GONE);
                    temporaryOperatingMode = DMPOperatingMode.MINIMAL;
                    buttonContinue.setEnabled(true);
                });
                layoutLiteInstall.setVisibility(View.VISIBLE);
            } else if (mode.equals("partial")) {
                layoutPartialInstall.setOnClickListener(v -> {
                    liteCheckmark.setVisibility(View.GONE);
                    partialCheckmark.setVisibility(View.VISIBLE);
                    fullCheckmark.setVisibility(View.GONE);
                    temporaryOperatingMode = DMPOperatingMode.PARTIAL;
                    buttonContinue.setEnabled(true);
                });
                layoutPartialInstall.setVisibility(View.VISIBLE);
            } else if (mode.equals("complete")) {
                layoutFullInstall.setOnClickListener(v -> {
                    liteCheckmark.setVisibility(View.GONE);
                    partialCheckmark.setVisibility(View.GONE);
                    fullCheckmark.setVisibility(View.VISIBLE);
                    temporaryOperatingMode = DMPOperatingMode.COMPLETE;
                    buttonContinue.setEnabled(true);
                });
                layoutFullInstall.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setButtonsText() {

        // Returns early when the fragment is detached, because a reply may arrive after the view
        // has gone.
        if (getActivity() == null) {
            return;
        }

        // All three totals must be nonzero. With several content ids, the labels first appear
        // after the first reply and grow with each later one: lite sizes of 10 and 20 show 10 and
        // then 30, formatted by humanReadableByteCount.
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            return;
        }
        liteSize.setText(FMSUtils.humanReadableByteCount(sizeLite, true));
        partialSize.setText(FMSUtils.humanReadableByteCount(sizeWithoutImage, true));
        fullSize.setText(FMSUtils.humanReadableByteCount(sizeAll, true));
    }

    public void setIntrosText() {
        titleMain.setText(this.getString(R.string.install_opt_title));
        introMain.setText(this.getString(R.string.install_opt_intro));
    }

    /**
     * Sends one content-size request per content id, with a 60-second timeout each, run on a new
     * thread and delivered on the main thread. Errors and completions are ignored, so a failed
     * request adds nothing; if every request fails, the totals stay zero and the next onResume
     * tries again.
     */
    void fetchContentSizes() {
        DMPService dmpService = FMSWebservice.FMSWebservice(DMPService.class);
        DMPApplication application = DMPApplication.getInstance();
        String appId = application.getAppId();
        // Replies still pending from an earlier fetch are dropped and the totals reset, so a repeat
        // fetch does not add onto earlier values.
        sizeRequests.clear();
        sizeLite = 0;
        sizeWithoutImage = 0;
        sizeAll = 0;

        final String[] contentIds = application.getContentIds().toArray(new String[0]);
        for (String contentId : contentIds) {
            sizeRequests.add(dmpService.contentSizes(appId, new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId)))
                    .timeout(60L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DMPContentSizesResponsePayload>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {}

                        @Override
                        public void onNext(DMPContentSizesResponsePayload response) {
                            DMPContentSizesResponse sizeLanguage = response.response;
                            DMPContentSizesResponse.Assets assets = sizeLanguage.assets;
                            // These asset sizes go into all three totals. Lite adds the lite
                            // database, partial adds the full database, and complete adds the full
                            // database plus images. With a lite database of 5, a full database of
                            // 20, shared assets of 3 and images of 40, the totals become 8, 23 and
                            // 63.
                            long sizeAssets =  assets.calculator + assets.css + assets.script + assets.thumbnail;
                            // observeOn delivers replies one at a time on the main thread; the
                            // lock here is taken on this request's own Subscriber.
                            synchronized (this) {
                                sizeLite += sizeLanguage.databases.lite + sizeAssets;
                                sizeWithoutImage += sizeLanguage.databases.full + sizeAssets;
                                sizeAll += sizeLanguage.databases.full + sizeAssets + assets.image;
                            }
                            // The labels are refreshed after every reply so the totals shown grow
                            // as more content ids answer.
                            DMPInstallationOptionsFragment.this.setButtonsText();
                        }
                    }));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new fetch is made only while any total is still zero; once all three are filled,
        // returning to the screen reuses them.
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            fetchContentSizes();
        } else{
            setButtonsText();
        }
    }
}
