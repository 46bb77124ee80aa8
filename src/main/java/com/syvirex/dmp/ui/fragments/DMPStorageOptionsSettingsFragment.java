/*
 * Shows only the storage options listed in the install_options string array and checks the one
 * stored as the new operating mode. On resume it fetches content sizes from the web service while
 * any of the three totals is still zero. select keeps the chosen mode and the three checkmarks in
 * step. Continue stores the choice and asks the update helper to check for updates only when it
 * differs from the stored mode, then pops the screen in either case. Size responses arrive on the
 * main thread and add into shared totals that setSizesText shows.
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
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Settings screen for changing the storage option chosen at install: the configured options are
 * shown with their sizes and the pending one checked. Continue stores a changed choice as the new
 * operating mode and starts an update, which downloads or removes content to match.
 */
public class DMPStorageOptionsSettingsFragment extends DMPBaseFragment {

    /**
     * These views are found in onViewCreated, and select and setSizesText write to them, so both
     * rely on the view having been created.
     */
    private ImageView liteCheckmark;
    private ImageView partialCheckmark;
    private ImageView fullCheckmark;
    private TextView liteSize;
    private TextView partialSize;
    private TextView fullSize;
    private Button buttonContinue;

    /**
     * 1 is minimal, 2 partial and 3 complete, as in the install options.
     */
    private int selectedOperatingMode;
    /**
     * Running totals over all content sets for the minimal, partial and complete options,
     * formatted as byte counts; zero means not yet known.
     */
    private long sizeAll;
    private long sizeWithoutImage;
    private long sizeLite;

    /**
     * The stored target mode: Continue writes it, and it is read through operatingModeWithOrdinal
     * before any comparison.
     */
    private final DMPIntPreference newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_installation_options_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared install options layout is drawn on the primary colour, as at install.
        view.setBackgroundResource(R.color.dmpPrimaryColor);

        ((TextView) view.findViewById(R.id.textViewTitleInstalling)).setText(getString(R.string.install_opt_title));
        ((TextView) view.findViewById(R.id.textViewIntroInstalling)).setText(getString(R.string.install_opt_intro));

        View layoutLiteInstall = view.findViewById(R.id.layoutLiteInstall);
        View layoutPartialInstall = view.findViewById(R.id.layoutPartialInstall);
        View layoutFullInstall = view.findViewById(R.id.layoutFullInstall);
        liteCheckmark = view.findViewById(R.id.imageViewLiteCheckmark);
        partialCheckmark = view.findViewById(R.id.imageViewPartialCheckmark);
        fullCheckmark = view.findViewById(R.id.imageViewFullCheckmark);
        liteSize = view.findViewById(R.id.textViewLiteSize);
        partialSize = view.findViewById(R.id.textViewPartialSize);
        fullSize = view.findViewById(R.id.textViewFullSize);
        buttonContinue = view.findViewById(R.id.buttonContinue);

        // All three options start hidden, and only names listed in install_options are shown and
        // made tappable, so an unlisted option cannot be picked by tapping.
        layoutLiteInstall.setVisibility(View.GONE);
        layoutPartialInstall.setVisibility(View.GONE);
        layoutFullInstall.setVisibility(View.GONE);

        // Names other than minimal, partial and complete are ignored, and a repeated name just
        // sets the same listener again.
        for (String mode : getResources().getStringArray(R.array.install_options)) {
            if (mode.equals("minimal")) {
                layoutLiteInstall.setOnClickListener(v -> select(1));
                layoutLiteInstall.setVisibility(View.VISIBLE);
            } else if (mode.equals("partial")) {
                layoutPartialInstall.setOnClickListener(v -> select(2));
                layoutPartialInstall.setVisibility(View.VISIBLE);
            } else if (mode.equals("complete")) {
                layoutFullInstall.setOnClickListener(v -> select(3));
                layoutFullInstall.setVisibility(View.VISIBLE);
            }
        }

        // The stored mode becomes the starting selection; select also enables Continue, which the
        // next line turns back off.
        final int currentMode = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
        select(currentMode);
        // Continue is offered once the user picks an option.
        buttonContinue.setEnabled(false);

        // The screen is popped whether or not the mode changed, but an unchanged choice stores
        // nothing and starts no update. Example: with partial (2) stored and complete tapped, 3 is
        // stored and checkForUpdates runs.
        buttonContinue.setOnClickListener(v -> {
            if (selectedOperatingMode != DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get())) {
                FMSLog.i("Storage options: setting the operating mode to " + DMPOperatingMode.modeToString(selectedOperatingMode));
                newOperatingMode.set(selectedOperatingMode);
                DMPUpdateHelper.getInstance().checkForUpdates();
            }
            getNavigationController().popFragment(true);
        });

        setTitle(getString(R.string.dmp_storage_options_settings_title));
    }

    /**
     * Modes 1, 2 and 3 each show exactly one checkmark; any other value hides all three but is
     * still kept as the selection.
     */
    private void select(int mode) {
        selectedOperatingMode = mode;
        liteCheckmark.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        partialCheckmark.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        fullCheckmark.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
        buttonContinue.setEnabled(true);
    }

    /**
     * Nothing is written while the fragment is detached or any total is zero. Once all three
     * totals are non-zero, each later response rewrites the text with the grown totals.
     */
    private void setSizesText() {
        if (getActivity() == null) {
            return;
        }
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            return;
        }
        liteSize.setText(FMSUtils.humanReadableByteCount(sizeLite, true));
        partialSize.setText(FMSUtils.humanReadableByteCount(sizeWithoutImage, true));
        fullSize.setText(FMSUtils.humanReadableByteCount(sizeAll, true));
    }

    /**
     * Adds up the sizes of every content set, as the install options screen does.
     */
    private void fetchContentSizes() {
        DMPService dmpService = FMSWebservice.FMSWebservice(DMPService.class);
        DMPApplication application = DMPApplication.getInstance();
        String appId = application.getAppId();
        // The totals are reset first, so a refetch does not add onto sums from an earlier fetch.
        sizeLite = 0;
        sizeWithoutImage = 0;
        sizeAll = 0;

        // One request goes out per content set, and results are added in whatever order they
        // arrive. They are observed on the main thread, so updates to the shared totals never
        // overlap.
        for (String contentId : application.getContentIds()) {
            // Each request gives up after 60 seconds; a failure or timeout is only logged, leaving
            // that set out of the totals.
            dmpService.contentSizes(appId, new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId)))
                    .timeout(60L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DMPContentSizesResponsePayload>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            FMSLog.e("Storage options: content sizes request failed", e);
                        }

                        @Override
                        public void onNext(DMPContentSizesResponsePayload response) {
                            DMPContentSizesResponse sizes = response.response;
                            DMPContentSizesResponse.Assets assets = sizes.assets;
                            // Calculator, CSS, script and thumbnail assets count toward every
                            // option, images only toward complete. Minimal uses the lite database
                            // instead of the full one. Example: lite 10, full 50, shared assets 5
                            // and images 100 give 15, 55 and 155.
                            long sizeAssets = assets.calculator + assets.css + assets.script + assets.thumbnail;
                            sizeLite += sizes.databases.lite + sizeAssets;
                            sizeWithoutImage += sizes.databases.full + sizeAssets;
                            sizeAll += sizes.databases.full + sizeAssets + assets.image;
                            setSizesText();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch starts while any total is still zero; otherwise the known totals are written
        // again into the newly created views.
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            fetchContentSizes();
        } else {
            setSizesText();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        // As on the dark mode screen, closing casts the host activity to DMPMainActivity and calls
        // handleHamburgerClose.
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity) getActivity()).handleHamburgerClose();
            }
        }));
        return rightItems;
    }
}
