/*
 * Starts the zipped asset download after a storage check. The required size is the sum over the
 * asset categories enabled by the new operating mode plus every cache. If there is room,
 * DownloadDBService gets the assets and caches as JSON together with the category flags. The task
 * then listens on the bus until all zips are complete, which calls finish, or a zip download error
 * occurs, which calls error. If there is no room, an insufficient storage error is posted,
 * telemetry is recorded and the task fails at once.
 */
package com.syvirex.dmp.updates.task;

import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.DownloadDBService;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.google.gson.Gson;

import java.util.EnumMap;
import java.util.Map;

import rx.Subscription;

public class DMPAssetZipDownloadTask extends DMPUpdateTask {

    /**
     * Bus subscription for zip download events; finish and error cancel it.
     */
    Subscription subscribeToAssetsZipDownload;

    public DMPAssetZipDownloadTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse model) {
        super(application, listener, model);

    }

    @Override
    public void start() {
        super.start();
        startDownloadAssetsZipService(updatesResponse);
    }

    @Override
    public void error() {
        if (subscribeToAssetsZipDownload != null) {
            subscribeToAssetsZipDownload.unsubscribe();
        }
        super.error();

    }

    @Override
    public void finish() {
        if (subscribeToAssetsZipDownload != null) {
            subscribeToAssetsZipDownload.unsubscribe();
        }
        super.finish();
    }

    private void startDownloadAssetsZipService(DMPUpdatesResponse model) {
        AssetCategoriesHelper assetCategoriesHelper = AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get()));

        // The same category flag value drives the size check and the categoriesToInstall extra.
        int intValueFlag = assetCategoriesHelper.getIntValue();
        //check if storage space is enough
        if(storageHelper.isEnoughSpace(calculateAssetSize(model.assets, model.caches, intValueFlag))) {

            Intent startIntent = new Intent(application, DownloadDBService.class);
            startIntent.putExtra(DownloadDBService.KEY_EVENT, DownloadDBService.EVENT_START_ASSET_ZIP_DOWNLOAD);
            String assetsJSON = new Gson().toJson(model.assets);
            String cachesJSON = new Gson().toJson(model.caches);
            startIntent.putExtra("contentId", contentId);
            startIntent.putExtra("assets", assetsJSON);
            startIntent.putExtra("caches", cachesJSON);
            // The CSS id sent is the last path segment of the CSS location.
            startIntent.putExtra("cssId", FMSFile.getLastPathComponent(model.assets.css.location));
            startIntent.putExtra("categoriesToInstall", intValueFlag);


            application.startService(startIntent);

            // Subscribes only if no live subscription exists, so a repeated start adds no second
            // listener.
            if (subscribeToAssetsZipDownload == null || subscribeToAssetsZipDownload.isUnsubscribed()) {
                subscribeToAssetsZipDownload = subscribeToAssetsZipDownload(model);
            }
        }else {
            UpdateEvents.UpdateError updateError = new UpdateEvents.UpdateAssetsZipDownloadError();
            // The exception carries model.size, not the sum used in the check.
            updateError.exception = new InsufficientStorageException(model.size);
            rxBus.send(updateError);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    private Subscription subscribeToAssetsZipDownload(DMPUpdatesResponse model) {
        return rxBus.toObserverable().subscribe(e -> {
            // Unzip completion is only logged; the task ends only on the all-zips-complete event.
            if (e instanceof UpdateEvents.UpdateAssetsZipDownloadStart || e instanceof UpdateEvents.UpdateAssetsZipDownloadProgress) {
            } else if (e instanceof UpdateEvents.UpdateAssetsZipDownloadError) {
                error();
            } else if (e instanceof UpdateEvents.UpdateAssetsUnzipComplete) {
                FMSLog.i("UpdateAssetsUnzipComplete: complete unzipping");
            } else if (e instanceof UpdateEvents.UpdateAssetsAllZipDownloadComplete) {
                FMSLog.i("UpdateAssetsAllZipDownloadComplete: complete");
                finish();
            }

        }, exception -> {
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_assets_zip_download", exception);
            error();
        });
    }


    /**
     * Adds the size of each enabled category found in the asset map, then every cache. E.g. two
     * enabled categories of 100 and 200 plus one cache of 50 give 350; a category missing from the
     * map adds 0.
     */
    public long calculateAssetSize(DMPUpdatesResponse.Assets assets, Map<String, DMPUpdatesResponse.Asset> caches, int assetCategoriesFlag) {
        long result = 0;
        EnumMap<AssetCategories, DMPUpdatesResponse.Asset> assetMap = assets.getAssetMap();
        AssetCategoriesHelper assetCategoriesHelper = new AssetCategoriesHelper(assetCategoriesFlag);
        for (AssetCategories category : assetCategoriesHelper.getAssetCategories()) {
            DMPUpdatesResponse.Asset asset = assetMap.get(category);
            if (asset != null) {
                result += asset.size;
            }
        }

        // Caches count whatever the category flags are.
        for (String key : caches.keySet()) {
            DMPUpdatesResponse.Asset cache = caches.get(key);
            result += cache.size;
        }

        return result;
    }




    @Override
    public String getDescription() {
        return "DMPAssetZipDownloadTask";
    }

}
