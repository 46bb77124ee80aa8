/*
 * Shows the first-install progress screen: a slideshow of instruction slides with dot indicators,
 * a percent label with a progress bar, and a status line that names the current download phase.
 * onViewCreated builds the slides from two paired resource arrays and takes two observables from
 * the update helper. onResume subscribes to them and onPause unsubscribes, so the subscriptions
 * exist only while the fragment is resumed. Progress events move the slideshow forward only, in
 * step with the percentage, and change the status text when the event type changes. A completion
 * event swaps the progress container for the completion container, whose button asks the main
 * activity to refresh its launch state.
 */
package com.syvirex.dmp.ui.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.install.DMPInstallProgressPageAdapter;
import com.syvirex.dmp.ui.controllers.install.DMPInstallProgressPageItem;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateAssetsDownloadProgress;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateAssetsDownloadStart;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateAssetsUnzipProgress;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateAssetsUnzipStart;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateAssetsZipDownloadProgress;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateAssetsZipDownloadStart;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateDBDownloadProgress;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateDBDownloadStart;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateDownloadProgress;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdateInitialDownloadComplete;
import com.syvirex.dmp.utils.rxbus.UpdateEvents.UpdatePhaseStart;
import com.zalnolin.fmslib.FMSLog;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;

public class DMPInitialInstallProgressFragment extends DMPBaseFragment {

    /**
     * Set in onViewCreated to the shorter of the two slide resource arrays; onResume divides 100
     * by it to give each slide an equal share of the progress range.
     */
    int countOfSlides = 0;
    /**
     * Highest slide index reached so far; it only grows, so a lower progress value from a later
     * phase never moves the pager back.
     */
    int currentPart = 0;

    ProgressBar progressBarDownload;
    TextView textViewProgress;
    TextView textViewStatus;
    ViewPager viewPagerProgress;
    LinearLayout linearLayoutIndicatorsContainer;
    LinearLayout linearLayoutCompleteContainer;
    LinearLayout linearLayoutProgressContainer;
    DMPUpdateHelper updateHelper = DMPUpdateHelper.getInstance();
    DMPBooleanPreference updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
    DMPIntPreference localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
    DMPTelemetry telemetry = DMPTelemetry.getInstance();
    Subscription subscribeForProgressDownload;
    Subscription subscribeUpdateCompleteError;
    Observable<UpdateDownloadProgress> observerProgressDownload;
    Observable<Object> observerForUpdateComplete;
    /**
     * Last phase whose status text was shown; null until the first progress event is handled.
     */
    UpdatePhaseStart updatePhaseStart;
    /**
     * Static, so it is shared by every instance and can be read by the static part count below.
     * onViewCreated sets it to -2 for the image-free category setting, and nothing here sets it
     * back to 0.
     */
    static int imageMode = 0; // offset for cases when we download data without images

    public DMPInitialInstallProgressFragment(){
    }

    /**
     * Gives the number of progress parts for the first download: the asset parts plus one, plus
     * the image offset. For example, 5 asset parts give 6, or 4 when imageMode is -2.
     */
    public static int totalCountOfPartsForInitDownload(){
        return AssetCategories.totalCountOfAssetsPartsForProgress() + 1 + imageMode;
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment host adds the returned view itself.
        return inflater.inflate(R.layout.fragment_update_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.color.dmpPrimaryColor);

        progressBarDownload = view.findViewById(R.id.progressBarDownload);
        textViewProgress = view.findViewById(R.id.textViewProgress);
        textViewStatus = view.findViewById(R.id.textViewStatus);
        viewPagerProgress = view.findViewById(R.id.install_progress_viewpager);
        linearLayoutIndicatorsContainer = view.findViewById(R.id.lay_container_indicators);
        linearLayoutCompleteContainer = view.findViewById(R.id.install_progress_complete_container);
        linearLayoutProgressContainer = view.findViewById(R.id.install_progress_download_container);

        // Wires the completion container's button; that container stays hidden until
        // showInstallationComplete runs.
        view.findViewById(R.id.btn_install_complete_next).setOnClickListener(this::onClickComplete);

        if(localAssetCategories.get() == AssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE){
            imageMode = -2;
        }

        List<DMPInstallProgressPageItem> listInstructionsPages = new ArrayList<>();
        String[] arrayDescriptionTitles = getResources().getStringArray(R.array.install_progress_titles);
        TypedArray arrayDescriptionImages = getResources().obtainTypedArray(R.array.install_progress_images);

        // Taking the shorter length gives every slide both a title and an image; extra entries in
        // the longer array are ignored.
        countOfSlides = Math.min(arrayDescriptionTitles.length, arrayDescriptionImages.length());
        for (int i = 0; i < countOfSlides; i++){
            // getResourceId returns 0 for an entry that is not a resource reference.
            listInstructionsPages.add(new DMPInstallProgressPageItem(arrayDescriptionTitles[i], arrayDescriptionImages.getResourceId(i, 0)));
        }
        // The TypedArray must be recycled once the reads are done and must not be used afterwards.
        arrayDescriptionImages.recycle();

        // Indicators are built before the adapter is set, so the first dot is already marked
        // selected.
        createIndicators(countOfSlides);
        viewPagerProgress.setAdapter(new DMPInstallProgressPageAdapter(getContext(), listInstructionsPages));
        // Keeps the dots in line with the page, both for user swipes and for the automatic moves
        // made in onResume.
        viewPagerProgress.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Only the observables are stored here; onResume subscribes to them each time the fragment
        // resumes.
        observerProgressDownload = updateHelper.getObserverForUpdateProgress();
        observerForUpdateComplete = updateHelper.getObserverForUpdateComplete();
    }

    private void onClickComplete(View view){
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        activity.updateLaunchState();
    }

    /**
     * Maps a phase-start object to its status string. Zip downloads and plain asset downloads
     * share one string, and null or any other type clears the text.
     */
    private void setStateText(Object updatePhase){
        FMSLog.i("RX phase: " + (updatePhase != null ? updatePhase.getClass() : null));
        String text = "";
        if(updatePhase instanceof UpdateAssetsZipDownloadStart || updatePhase instanceof UpdateAssetsDownloadStart){
            text = getString(R.string.status_install_content);
        } else if(updatePhase instanceof UpdateAssetsUnzipStart){
            text = getString(R.string.status_extract_content);
        } else if(updatePhase instanceof UpdateDBDownloadStart){
            text = getString(R.string.status_install_database);
        }
        textViewStatus.setText(text);
    }

    private void createIndicators(int count) {
        for (int i = 0; i < count; i++){
            TextView indicator = new TextView(getContext());
            // Layout params and margins are in raw pixels: each dot is 30 by 30, with a 45-pixel
            // gap that is left off the last dot.
            indicator.setLayoutParams(new LinearLayout.LayoutParams(30, 30));
            if(i != count - 1){
                ((LinearLayout.LayoutParams)indicator.getLayoutParams()).rightMargin = 45;
            }
            indicator.setGravity(Gravity.CENTER);
            linearLayoutIndicatorsContainer.addView(indicator);
        }
        selectIndicator(0);
    }

    private void selectIndicator(int position) {
        // Does nothing when there are no dots or the position has no matching dot. Otherwise it
        // gives the chosen dot the selected drawable and every other dot the secondary drawable.
        if(linearLayoutIndicatorsContainer != null && linearLayoutIndicatorsContainer.getChildCount() > 0 &&
                linearLayoutIndicatorsContainer.getChildCount() > position){
            for (int i = 0; i < linearLayoutIndicatorsContainer.getChildCount(); i++){
                View child = linearLayoutIndicatorsContainer.getChildAt(i);
                if(i == position){
                    child.setBackgroundResource(R.drawable.install_progress_page_indicator_selected);
                } else {
                    child.setBackgroundResource(R.drawable.install_progress_page_indicator_secondary);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHelper.updateCurrentProgress();

        // If the data update is already marked done, the activity is asked to move on at once; the
        // subscriptions below are still made.
        if(updateDataDone.get()) {
            ((DMPMainActivity) getActivity()).updateLaunchState();
        }

        subscribeForProgressDownload = observerProgressDownload.
                subscribe(updateDownloadProgress -> {

                    double mainProgress = updateDownloadProgress.downloadProgressEvent.getProgress();
                    // The value comes from the partial progress when the event reports parts, or
                    // from the overall progress otherwise. The cast truncates it, so 59.9 becomes
                    // 59.
                    int progress = (int) (updateDownloadProgress.downloadProgressEvent.isItProgressWithParts() ?
                            updateDownloadProgress.downloadProgressEvent.getPartialProgress() :
                            mainProgress);
                    // With 4 slides, each slide covers 100 / 4 = 25 points; a progress of 60 gives
                    // 60 / 25 = 2, so the pager moves to slide 2 if it is not already past it.
                    int newPageLimit = progress / (100 / countOfSlides);
                    if (newPageLimit > currentPart){
                        currentPart = newPageLimit;
                        viewPagerProgress.setCurrentItem(newPageLimit, true);
                    }

                    textViewProgress.setText(progress + "%");
                    progressBarDownload.setProgress(progress);

                    // Runs on every progress event, but the status text changes only when the
                    // phase type changes.
                    updateState(updateDownloadProgress);

                }, throwable -> {
                    // Errors are only logged to telemetry, which ends this subscription until the
                    // next onResume.
                    telemetry.addTelemetryEntry("dm-error-rx-throw", "update_fragment_on_resume_progress", throwable);
                }
        );

        subscribeUpdateCompleteError = observerForUpdateComplete.subscribe(
                next -> {
                    // The completion stream emits plain Objects; any type other than
                    // UpdateInitialDownloadComplete is ignored.
                    if (next instanceof UpdateInitialDownloadComplete) {
                        showInstallationComplete();
                    }
                },
                throwable -> {
                    telemetry.addTelemetryEntry("dm-error-rx-throw", "update_fragment_on_resume_complete", throwable);
                }
        );
    }

    private void showInstallationComplete(){
        DMPMainActivity activity = (DMPMainActivity) getActivity();
        if (activity != null) {
            // View changes are posted to the main thread whatever thread emitted the event.
            // Nothing happens if the fragment no longer has an activity.
            activity.runOnUiThread(() -> {
                linearLayoutCompleteContainer.setVisibility(View.VISIBLE);
                linearLayoutProgressContainer.setVisibility(View.GONE);
            });
        }
    }

    /**
     * Turns the progress event's type into the matching phase-start object so that setStateText
     * can pick the text. An unknown type gives null.
     */
    private void updateState(UpdateDownloadProgress next) {
        UpdatePhaseStart nextPhase = null;
        if(next instanceof UpdateDBDownloadProgress) {
            nextPhase = new UpdateDBDownloadStart();
        } else if(next instanceof UpdateAssetsZipDownloadProgress) {
            nextPhase = new UpdateAssetsZipDownloadStart();
        } else if(next instanceof UpdateAssetsUnzipProgress) {
            nextPhase = new UpdateAssetsUnzipStart();
        } else if(next instanceof UpdateAssetsDownloadProgress) {
            nextPhase = new UpdateAssetsDownloadStart();
        }

        // True on the first event, or when a known phase differs in class from the last one shown.
        // If the first event's type is unknown, the text is cleared and the field stays null, so
        // the next event is checked again.
        boolean phaseChanged = updatePhaseStart == null ||
                (nextPhase != null && !updatePhaseStart.getClass().equals(nextPhase.getClass()));
        if(phaseChanged) {
            setStateText(nextPhase);
            updatePhaseStart = nextPhase;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both subscriptions are replaced in every onResume, so releasing them here keeps a
        // pause/resume cycle from stacking duplicate subscribers.
        subscribeForProgressDownload.unsubscribe();
        subscribeUpdateCompleteError.unsubscribe();
    }
}
