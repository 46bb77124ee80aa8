/*
 * Brings asset download flags in line with the files on disk, then hands the missing assets to
 * DownloadDBService. start runs a background job that clears the old content folder, and also the
 * image files if the new operating mode leaves images out. The same job recomputes each asset's
 * didFinishDownload flag and emits the assets that are not installed. On the main thread that
 * result starts the service and subscribes to the bus, where a completion event calls finish and
 * an error event calls error. Both finish and error cancel the two subscriptions before the base
 * class handles the outcome.
 */
package com.syvirex.dmp.updates.task;

import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.DownloadDBService;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DMPAssetUpdateTask extends DMPUpdateTask {

    /**
     * Bus subscription waiting for the download outcome; created only after the service is
     * started.
     */
    Subscription subscribeToAssetsDownloadComplete;
    /**
     * Background preparation run; cancelling it also stops the asset loop at its next
     * isUnsubscribed check.
     */
    Subscription subscribePrepareAssets;

    public DMPAssetUpdateTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse model) {
        super(application, listener, model);
        // Once the data update has already completed, this task is given the lowest thread
        // priority.
        if (updateDataDone.get()) {
            setPriority(Thread.MIN_PRIORITY);
        }
    }

    @Override
    public void start() {
        super.start();
        startUpdateMissingAssets();
    }

    @Override
    public void error() {
        // Cancelling first keeps later bus events from calling error or finish again.
        if (subscribePrepareAssets != null) {
            subscribePrepareAssets.unsubscribe();
        }
        if (subscribeToAssetsDownloadComplete != null) {
            subscribeToAssetsDownloadComplete.unsubscribe();
        }
        super.error();
    }

    @Override
    public void finish() {
        if (subscribePrepareAssets != null) {
            subscribePrepareAssets.unsubscribe();
        }
        if (subscribeToAssetsDownloadComplete != null) {
            subscribeToAssetsDownloadComplete.unsubscribe();
        }
        super.finish();
    }

    private void startUpdateMissingAssets() {
        // Keeps one live preparation run; a repeated start while one is running does nothing.
        if (subscribePrepareAssets == null || subscribePrepareAssets.isUnsubscribed()) {
            subscribePrepareAssets = getPrepareAssetsObservable()
                    .subscribe(new Subscriber<List<DMPAsset>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            error();
                        }

                        @Override
                        public void onNext(List<DMPAsset> assets) {
                            // The emitted list is not read; the service is started even when it is
                            // empty.
                            startServiceToDownloadAssets();
                        }
                    });
        }
    }

    private void startServiceToDownloadAssets() {
        FMSLog.i("DMPUpdateQueue: startServiceToDownloadAssets");
        Intent startIntent = new Intent(application, DownloadDBService.class);
        startIntent.putExtra("contentId", contentId);
        startIntent.putExtra(DownloadDBService.KEY_EVENT, DownloadDBService.EVENT_START_ASSETS_DOWNLOAD);
        application.startService(startIntent);
        if (subscribeToAssetsDownloadComplete == null || subscribeToAssetsDownloadComplete.isUnsubscribed()) {
            subscribeToAssetsDownloadComplete = subscribeToAssetsDownload();
        }

    }

    private Subscription subscribeToAssetsDownload() {
        return rxBus.toObserverable().subscribe(e -> {
            // Start and progress events are ignored; only the error and completion events end the
            // task.
            if (e instanceof UpdateEvents.UpdateAssetsDownloadStart || e instanceof UpdateEvents.UpdateAssetsDownloadProgress) {
            } else if (e instanceof UpdateEvents.UpdateAssetsDownloadError) {
                error();
            } else if (e instanceof UpdateEvents.UpdateAssetsDownloadComplete) {
                finish();
            }

        }, exception -> {
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_assets_download", exception);
            error();
        });
    }

    public Observable<List<DMPAsset>> getPrepareAssetsObservable() {
        return Observable.create((Subscriber<? super List<DMPAsset>> subscriber) -> {
                    // Runs on the fresh thread from Schedulers.newThread, so the task's
                    // threadPriority is applied to that thread.
                    Thread.currentThread().setPriority(threadPriority);
                    // Cleanup and flag updates run first, so the not-installed query below sees
                    // the flags just written.
                    clearOldContentFolder();
                    clearNotUsedCategory();
                    checkAndUpdateAssetDownloadedValues(subscriber);

                    subscriber.onNext(dbHelper.getAllAssetsNotInstalled());
                    subscriber.onCompleted();

                }
        ).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private void checkAndUpdateAssetDownloadedValues(Subscriber<? super List<DMPAsset>> subscriber) {
        List<DMPAsset> allAssets = dbHelper.getAllAssets();
        // The new operating mode's category flags decide which categories must be present on disk.
        AssetCategoriesHelper categoriesHelper = AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()));

        List<DMPAsset> assetsChangingInstalled = new ArrayList<>();

        for (DMPAsset asset : allAssets) {
            // Returning on cancellation also skips the database write at the end.
            if (subscriber.isUnsubscribed()) {
                return;
            }

            // Assets whose category value is not recognised keep their current flag.
            AssetCategories enumForValueAssetCategory = AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());

            if (enumForValueAssetCategory != null) {
                File contentFolder = storageHelper.getCategoryFolderForContentId(contentId, enumForValueAssetCategory);
                // Name-checked categories look for a file named by the asset id; others look for
                // id plus .sentinel, e.g. id 17 gives 17.sentinel.
                File file = new File(contentFolder, asset.getAssetId() + (AssetCategoriesHelper.isCategoryCheckedByName(enumForValueAssetCategory) ? "" : ".sentinel"));

                boolean isExists = file.exists();

                // Categories not enabled for the mode count as present, so they are never marked
                // missing.
                if (!categoriesHelper.isFlagSet(enumForValueAssetCategory)) {
                    isExists = true;
                }

                if (!isExists) {
                    asset.setDidFinishDownload(0);
                    assetsChangingInstalled.add(asset);
                } else {
                    asset.setDidFinishDownload(1);
                }
            }
        }


        // If any file is missing, only those assets are written (flag 0); otherwise every asset is
        // written with the flags from this pass.
        if (assetsChangingInstalled.size() > 0) {
            dbHelper.updateAssetDownloaded(assetsChangingInstalled);
        } else {
            dbHelper.updateAssetDownloaded(allAssets);
        }
    }

    private void clearNotUsedCategory() {
        AssetCategoriesHelper categoriesHelper = AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()));

        // When the mode leaves out images, their files are deleted and their flags reset.
        if (!categoriesHelper.isFlagSet(AssetCategories.AssetCategoryImage)) {
            //delete not used image file if exist
            deleteImageCategoryFiles();
        }
    }

    private void clearOldContentFolder() {
        File contentDB = new File(storageHelper.getDatabaseFolderForContentId(contentId), "content");
        // Deletes the content folder only when it holds at least one entry.
        if (contentDB.exists() && contentDB.listFiles().length > 0) {
            // delete old content
            DMPStorageHelper.deleteExistedFile(contentDB);
        }
    }

    public void deleteImageCategoryFiles() {
        File storageFolder = storageHelper.getCategoryFolderForContentId(contentId, AssetCategories.AssetCategoryImage);
        if (storageFolder.exists()) {
            // Deletes only the direct entries of the image folder.
            for (File f : storageFolder.listFiles()) {
                f.delete();
            }
        }

        List<DMPAsset> changedAssets = new ArrayList<>();

        List<DMPAsset> imageAssets = dbHelper.getAssetsByCategory(AssetCategories.AssetCategoryImage.getValue());
        for (DMPAsset asset : imageAssets) {
            // Only image assets not already at 0 are written back.
            if (asset.getDidFinishDownload() != 0) {
                asset.setDidFinishDownload(0);
                changedAssets.add(asset);
            }
        }

        if (changedAssets.size() > 0) {
            dbHelper.updateAssetDownloaded(changedAssets);
        }

        // Drops the zipped image asset entry for this content id.
        DMPUpdateHelper.removeZippedAssetForContentId(AssetCategories.AssetCategoryImage.getName(), contentId);

    }

    @Override
    public String getDescription() {
        return "DMPAssetUpdateTask";
    }
}
