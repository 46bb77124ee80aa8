/*
 * Downloads, verifies and unpacks zipped asset bundles for one content id, one part at a time,
 * until every category selected by the new operating mode is installed. startNextDownload picks
 * the next category from the parsed asset and cache maps and fetches its zip through a Downloader.
 * It checks the MD5 sum and hands the file to startUnzipAssets, whose completion marks the part
 * installed and calls startNextDownload again. A sentinel file beside each extracted category lets
 * a part that was already unpacked be skipped. Start, progress, completion and error are sent as
 * events on rxBus, with currentCategoryInt as the running part number.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AssetsZipDownloadManager extends DownloadManager {

    OkHttpClient okHttpClient = DMPModule.getInstance().provideOkHttpClient();
    File outputSentinelFile;
    DMPStorageHelper storageHelper;
    Context mContext;
    DMPIntPreference currentOperatingMode;
    DMPIntPreference newOperatingMode;
    String urlToDownload;
    String checksum;
    AssetCategories currentCategory;
    /**
     * Parsed from the assets JSON. An EnumMap keeps its keys in enum declaration order, and that
     * order fixes the order categories are installed in.
     */
    EnumMap<AssetCategories, DMPUpdatesResponse.Asset> assetsMap;
    //map of all caches
    Map<String, DMPUpdatesResponse.Asset> cachesMap;
    /**
     * Keys of cachesMap still to install. The key at index 0 is the cache in progress, and
     * updateInstalledAssetCategories removes it once that cache is installed.
     */
    ArrayList<String> cacheKeys;

    /**
     * Subscription of the unzip progress poller. Unsubscribing it ends the poll loop and cancels
     * the zip task, both when extraction ends and from stopDownload.
     */
    Subscription subscriberUnZip;
    /**
     * Bit mask of category values, where bit n stands for the category whose value is 1 << n. It
     * is checked to decide when the whole install is finished.
     */
    private final int categoriesToInstall;
    private final String cssId;
    private Downloader downloader;
    /**
     * A failing download is restarted while its retry count is at most this value. That gives a
     * part up to 12 attempts (counts 0 through 11) before an error event is sent.
     */
    private final int MAX_RETRY = 10;
    /**
     * Part number shown in progress events. It rises once per new part, and once more when a
     * category that shows progress starts unzipping.
     */
    private int currentCategoryInt = 0;


    public AssetsZipDownloadManager(Context mContext, String assets, String caches, String cssId, int categoriesToInstall, String contentId) {
        super(contentId);
        storageHelper = DMPStorageHelper.getInstance();
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        this.mContext = mContext;
        this.categoriesToInstall = categoriesToInstall;
        this.cssId = cssId;

        // Both JSON strings are parsed eagerly. cacheKeys takes a snapshot of the cache map's key
        // order, which then sets the order caches are fetched in.
        assetsMap = new Gson().fromJson(assets, DMPUpdatesResponse.Assets.class).getAssetMap();
        Type dataType = new TypeToken<Map<String, DMPUpdatesResponse.Asset>>(){}.getType();
        cachesMap = new Gson().fromJson(caches, dataType);
        cacheKeys = new ArrayList<>(cachesMap.keySet());

    }


    @Override
    public void startDownload() {
        startNextDownload(0);
    }

    /**
     * Chooses the next part and ends the run with an all-complete event when nothing is left.
     * Otherwise it starts a download, or skips to the next part when its sentinel shows it was
     * already unpacked. retryCount is 0 for a fresh part and counts failed attempts of the same
     * part.
     */
    private void startNextDownload(int retryCount) {
        currentCategory = null;
        // A retry downloads the same part again, so it does not advance the part counter.
        if (retryCount == 0) {
            currentCategoryInt += 1;
        }
        currentCategory = getCurrentCategory();
        // The run finishes when getCurrentCategory finds nothing, or when every category in the
        // categoriesToInstall mask is already downloaded. For example, a mask of 5 sets bits 0 and
        // 2, so the categories with values 1 and 4 must both be marked done.
        boolean isAllDoneForInstall = currentCategory == null;
        if (!isAllDoneForInstall) {
            isAllDoneForInstall = true;
            for (int n = 0; n < 32; n++) {
                if ((categoriesToInstall & (1 << n)) != 0) {
                    AssetCategories currCategory = AssetCategoriesHelper.assetCategoryByValue(1 << n);
                    // Bits with no matching category are ignored, so they cannot keep the install
                    // open.
                    if (currCategory == null) {
                        continue;
                    }
                    if (!DMPUpdateHelper.hasDownloadedZippedAssetForContentId(currCategory.getName(), contentId)) {
                        isAllDoneForInstall = false;
                        break;
                    }
                }
            }
        }
        if (isAllDoneForInstall) {
            UpdateEvents.UpdateAssetsAllZipDownloadComplete event = new UpdateEvents.UpdateAssetsAllZipDownloadComplete();
            rxBus.send(event);
            return;
        }
        if (currentCategory == AssetCategories.AssetCategoryCache) {
            // get the next cache to download; its key is removed once it is installed, so a
            // retry downloads the same cache
            if (!cacheKeys.isEmpty()) {
                String key = cacheKeys.get(0);
                DMPUpdatesResponse.Asset cache = cachesMap.get(key);
                urlToDownload = cache.location;
                checksum = cache.checksum;
            }
        } else {
            // The entry is present here because getCurrentCategory only returns keys of assetsMap
            // or the cache category.
            DMPUpdatesResponse.Asset asset = assetsMap.get(currentCategory);
            urlToDownload = asset.location;
            checksum = asset.checksum;
        }
        // Only one Downloader is meant to be live at a time, so a live one from an earlier attempt
        // is killed before it is replaced.
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        // Both file names come from the URL's hashCode. The same URL therefore maps to the same
        // zip path in the database folder and the same sentinel in the category folder across
        // runs.
        outputSentinelFile = new File(storageHelper.getCategoryFolderForContentId(contentId, currentCategory), String.valueOf(urlToDownload.hashCode()) + ".sentinel");
        File outputFileZip = new File(storageHelper.getDatabaseFolderForContentId(contentId), String.valueOf(urlToDownload.hashCode()));
        // An existing sentinel means this zip was already extracted. The else branch reports unzip
        // complete, marks the part installed and moves on without downloading.
        if (!outputSentinelFile.exists()) {
            downloader = new Downloader(urlToDownload, outputFileZip, new Downloader.DownloadProgressReport() {
                @Override
                public void reportProgress(long loadedSize, long totalSize) {
                    AssetsZipDownloadManager.this.setLoadedSize(loadedSize);
                    AssetsZipDownloadManager.this.setTotalSize(totalSize);
                    handler.post(() -> {
                        sendProgress();
                    });
                }

                @Override
                public void complete() {
                    isRunning = false;
                    boolean failed = false;
                    String checksumFailed = "";
                    // With no checksum the zip is accepted as it is. With one, any exception while
                    // hashing leaves failed true, and the comparison ignores hex letter case.
                    if (checksum != null) {
                        failed = true;
                        try {
                            checksumFailed = FMSUtils.fmsMD5Sum(new FileInputStream(outputFileZip));
                            failed = !checksumFailed.equalsIgnoreCase(checksum);
                        } catch (Exception e) {

                        }
                    }
                    if (!failed) {
                        handler.post(() -> {
                            startUnzipAssets(outputFileZip);
                            UpdateEvents.UpdateAssetsZipDownloadComplete event = new UpdateEvents.UpdateAssetsZipDownloadComplete();
                            rxBus.send(event);
                        });
                    } else {
                        //send error
                        FMSLog.v("DMPAsset zip download failed checksum. We were given " + checksum + " but calculated " + checksumFailed);
                        // A checksum failure ends the run with an error event and is not retried,
                        // unlike a thrown exception.
                        rxBus.send(new UpdateEvents.UpdateAssetsZipDownloadError());
                    }
                }

                @Override
                public void throwException(Exception e) {
                    setLoadedSize(0);
                    setTotalSize(0);
                    // The manager gives up only once the retry count passes MAX_RETRY. Otherwise
                    // it waits about a second if offline and restarts the same part with the count
                    // raised by one.
                    if (retryCount > MAX_RETRY) {
                        stopDownload();
                        handler.post(() -> {
                            UpdateEvents.UpdateAssetsZipDownloadError error = new UpdateEvents.UpdateAssetsZipDownloadError();
                            error.exception = e;
                            rxBus.send(error);
                        });
                    } else {
                        waitForConnection();
                        startNextDownload(retryCount + 1);
                    }
                }
            }, okHttpClient, -1);
            isRunning = true;
            downloader.start();
            rxBus.send(new UpdateEvents.UpdateAssetsZipDownloadStart());
        } else {
            UpdateEvents.UpdateAssetsUnzipComplete event = new UpdateEvents.UpdateAssetsUnzipComplete();
            rxBus.send(event);
            updateInstalledAssetCategories();
            startNextDownload(0);
        }
    }

    /**
     * Returns the first category, in enum order, that the new operating mode selects and that is
     * not yet downloaded. The cache category comes only after all of assetsMap is done and while
     * caches remain. Null means nothing is left.
     */
    private AssetCategories getCurrentCategory() {
        AssetCategories currentCategory = null;
        for (AssetCategories category : assetsMap.keySet()) {
            if ( isNeedInstallCategory(category) ) {
                currentCategory = category;
                break;
            }
        }
        if ((currentCategory == null) && (!cacheKeys.isEmpty()) && (isNeedInstallCategory(AssetCategories.AssetCategoryCache))) {
            return AssetCategories.AssetCategoryCache;
        }
        return currentCategory;
    }

    /**
     * A category needs installing when the flag set for the mode stored in newOperatingMode
     * includes it and no downloaded mark exists for it under this content id.
     */
    private boolean isNeedInstallCategory(AssetCategories currentCategory) {
        return (AssetCategoriesHelper.forOperatingMode(DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get())).isFlagSet(currentCategory) &&
                (!DMPUpdateHelper.hasDownloadedZippedAssetForContentId(currentCategory.getName(), contentId)));
    }

    /** The cache category counts as downloaded only once its last cache is installed. */
    private void updateInstalledAssetCategories() {
        // With three caches, the first two installs only drop their keys. The third empties the
        // list and lets the cache category be marked downloaded.
        if (currentCategory == AssetCategories.AssetCategoryCache) {
            cacheKeys.remove(0);
            if (!cacheKeys.isEmpty()) {
                return;
            }
        }
        DMPUpdateHelper.didDownloadZippedAssetForContentId(currentCategory.getName(), contentId);
    }


    /**
     * Reports bytes so far against the total, together with the current part number and the total
     * part count taken from DMPInitialInstallProgressFragment.
     */
    private void sendProgress() {
        UpdateEvents.UpdateAssetsZipDownloadProgress event = new UpdateEvents.UpdateAssetsZipDownloadProgress();
        event.downloadProgressEvent =
                new DownloadProgressEvent(getLoadedSize(), getTotalSize(), currentCategoryInt, DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());
        rxBus.send(event);
    }

    /**
     * Extracts the verified zip on a new thread while a second stream polls zip4j's progress
     * monitor. The extraction stream's callbacks, delivered on the main thread, drive the rest of
     * the run.
     */
    private void startUnzipAssets(File fileZip) {
        rxBus.send(new UpdateEvents.UpdateAssetsUnzipStart());
        // Categories that show progress count the unzip as a separate part, so both the download
        // and its unzip advance the part number by one.
        if (currentCategory.isItCategoryShowsProgress()) {
            currentCategoryInt += 1;
        }
        File currentCategoryPath = storageHelper.getCategoryFolderForContentId(contentId, currentCategory);
        File zipPath = storageHelper.getDatabaseFolderForContentId(contentId);
        ZipFile zipToExtract = null;

        FMSLog.v("AssetsZipDownloadManager::startUnzipAssets() -> " + currentCategoryPath.getAbsolutePath());

        // If the ZipFile cannot be created, zipToExtract stays null, and the extraction step below
        // then fails and ends in onError.
        try {
            zipToExtract = new ZipFile(fileZip);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final ZipFile zip = zipToExtract;

        Observable.just(zipToExtract)
                .doOnNext(zipFile1 -> {
                    try {
                        // The zip is unpacked into the database folder. Its content folder, if
                        // present, is then renamed to the category folder.
                        zipFile1.extractAll(zipPath.getAbsolutePath());
                        File contentFile = new File(zipPath, "/content");
                        if (contentFile.exists()) {
                            contentFile.renameTo(currentCategoryPath);
                        }
                    } catch (ZipException e) {
                        // A failed extraction ends in onError, so nothing is marked installed.
                        throw Exceptions.propagate(e);
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ZipFile>() {
                    @Override
                    public void onCompleted() {
                        // Stops the progress poller first. The zip is then deleted and the
                        // sentinel created, so a later run skips this part.
                        subscriberUnZip.unsubscribe();
                        fileZip.delete();
                        try {
                            outputSentinelFile.createNewFile();
                        } catch (IOException e) {
                            // Do nothing for now.
                            e.printStackTrace();
                        }
                        isRunning = false;
                        UpdateEvents.UpdateAssetsUnzipComplete event = new UpdateEvents.UpdateAssetsUnzipComplete();
                        rxBus.send(event);
                        updateInstalledAssetCategories();
                        startNextDownload(0);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        subscriberUnZip.unsubscribe();
                        UpdateEvents.UpdateAssetsZipDownloadError error = new UpdateEvents.UpdateAssetsZipDownloadError();
                        error.exception = (Exception) e;
                        rxBus.send(error);
                    }

                    @Override
                    public void onNext(ZipFile zipFile) {

                    }
                });
        // Polls the monitor every 200 ms on an io thread and emits its percent done. The total is
        // set to 100 so the loaded size reads as a percentage; for example, 40 percent done gives
        // 40 of 100. The loop runs until unsubscribed and then cancels any zip task still in
        // progress.
        subscriberUnZip = Observable.create((Subscriber<? super Integer> subscriber) -> {
            ProgressMonitor progressMonitor = zip.getProgressMonitor();
            setLoadedSize(0);
            setTotalSize(100);
            while (!subscriber.isUnsubscribed()) {
                subscriber.onNext(progressMonitor.getPercentDone());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            if (subscriber.isUnsubscribed()) {
                progressMonitor.cancelAllTasks();
            }
            subscriber.onCompleted();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        UpdateEvents.UpdateAssetsZipDownloadError error = new UpdateEvents.UpdateAssetsZipDownloadError();
                        error.exception = (Exception) e;
                        rxBus.send(error);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        setLoadedSize(integer);
                        // The poller's value is always stored, but only categories that show
                        // progress turn it into an unzip progress event.
                        if (currentCategory.isItCategoryShowsProgress() == true) {
                            UpdateEvents.UpdateAssetsUnzipProgress event = new UpdateEvents.UpdateAssetsUnzipProgress();
                            event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize(), currentCategoryInt, DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());
                            rxBus.send(event);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
    }

    @Override
    public void stopDownload() {
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        if (subscriberUnZip != null) {
            subscriberUnZip.unsubscribe();
        }
        isRunning = false;
    }

    @Override
    public void sendCurrentProgressDownload() {
        if (isRunning) {
            sendProgress();
        }
    }

    /**
     * Sleeps once for one second when offline and not interrupted. It does not loop until the
     * connection returns, so a retry may start while still offline.
     */
    private void waitForConnection() {
        if (!FMSUtils.isOnline()) {
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    // Used to interrupt wait, does nothing.
                    e.printStackTrace();
                }
            }
        }
    }

}
