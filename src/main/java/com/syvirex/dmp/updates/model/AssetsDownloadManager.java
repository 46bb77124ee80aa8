/*
 * Downloads each not-yet-installed asset of one content id whose category is enabled for the
 * selected operating mode, on a background AsyncTask, and reports start, progress, errors and
 * completion as rxBus events. The task first sums the selected assets' sizes into the total, then
 * passes each one to callStartDownloadAsset. That method fetches the asset with AssetDownloader,
 * unpacks zipped categories, sets the asset's finish flag and adds its size to the loaded count.
 * The loaded and total sizes, isRunning and the current task are shared between the task thread
 * and stopDownload or sendCurrentProgressDownload. Once the loop ends normally, the database
 * receives the whole asset list with its flags.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;
import android.os.AsyncTask;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.network.ResourceDownloadException;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class AssetsDownloadManager extends DownloadManager {
    Context mContext;
    DMPIntPreference newOperatingMode;
    OkHttpClient okHttpClient;
    DMPDatabaseHelper dbHelper;
    DownloadAssets taskDownloadAssets;
    String baseUrl;
    /**
     * Retries are allowed while the retry count is below this value, so one asset gets at most 11
     * attempts.
     */
    private final int MAX_RETRY = 10;
    public interface DownloadItemAssetProgress{
        void onNext(DMPAsset downloadItem);
        void onError(Exception err);
    }
    /**
     * Events are posted through handler rather than sent from the download thread. Each progress
     * event reads the loaded and total sizes when the posted code runs.
     */
    DownloadItemAssetProgress downloadProgressReport =  new DownloadItemAssetProgress() {
        int progress = 0;

        @Override
        public void onNext(DMPAsset downloadItem) {
            handler.post(() -> {
                UpdateEvents.UpdateAssetsDownloadProgress update = new UpdateEvents.UpdateAssetsDownloadProgress();
                update.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(),getTotalSize());
                rxBus.send(update);
            });
        }

        @Override
        public void onError(Exception err) {
            handler.post(() -> {
                UpdateEvents.UpdateAssetsDownloadError update = new UpdateEvents.UpdateAssetsDownloadError();
                update.exception = err;
                rxBus.send(update);
            });
        }
    };

    public AssetsDownloadManager(Context ctx, String contentId) {
        super(contentId);
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        okHttpClient = DMPModule.getInstance().provideOkHttpClient();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        mContext = ctx;
        baseUrl = dbHelper.getBaseUrl();
    }

    @Override
    public void startDownload() {
        // The previous task is cancelled first; it stops at its next isCancelled check between
        // assets.
        if (taskDownloadAssets != null)
            taskDownloadAssets.cancel(true);
        taskDownloadAssets = new DownloadAssets();
        taskDownloadAssets.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Returns false only when the whole run must stop (not enough space, or an I/O error that is
     * not retried), after stopDownload has been called. Skipped, rejected or unextractable assets
     * return true and are marked unfinished. The category must resolve, which the caller's
     * isCategoryExistAndNeedDownload filter ensures.
     */
    public boolean callStartDownloadAsset(DMPAsset asset, int retries) {
        boolean isZipFile = false;
        AssetCategories categories = AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());
        // Categories checked by name are stored as the raw file; all others arrive as a zip to be
        // extracted.
        if (AssetCategoriesHelper.isCategoryCheckedByName(categories)) {
            isZipFile = false;
        } else {
            isZipFile = true;
        }
        String downloadFileUrl = baseUrl+categories.getName()+"/"+asset.getAssetId();
        File categoryOutputFolder = storageHelper.getCategoryFolderForContentId(contentId,categories);

        File outFile;
        File sentinelFile;
        // A zip is saved in the database folder, and its presence is judged by a sentinel file in
        // the category folder; a raw file is its own sentinel.
        if (isZipFile) {
            outFile = new File(storageHelper.getDatabaseFolderForContentId(contentId), asset.getAssetId());
            sentinelFile = new File(categoryOutputFolder, asset.getAssetId() + ".sentinel");
        } else {
            outFile = new File(categoryOutputFolder, asset.getAssetId());
            sentinelFile = outFile;
        }
        File outFolder = isZipFile ? storageHelper.getDatabaseFolderForContentId(contentId) : categoryOutputFolder;
        // An asset id that resolves outside its folder, for example one containing ../, is not
        // fetched. Its size still counts as loaded, so progress can reach the total.
        if (!isWithinFolder(outFolder, outFile) || !isWithinFolder(categoryOutputFolder, sentinelFile)) {
            FMSLog.i("Asset skipped, invalid asset id: " + asset.getAssetId());
            asset.setDidFinishDownload(0);
            setLoadedSize(getLoadedSize() + asset.getSize());
            if (Thread.currentThread().isAlive())
                downloadProgressReport.onNext(asset);
            return true;
        }
        AssetDownloader loader = new AssetDownloader(asset,downloadFileUrl, outFile,okHttpClient);
        // On a retry the sentinel is removed, so the asset is fetched again instead of being taken
        // as present.
        if(retries > 0 ){
            sentinelFile.delete();
        }
        // With an existing sentinel the loader stays LOADER_IDLE, and below the asset counts as
        // downloaded.
        if (!sentinelFile.exists()) {
            if (isZipFile) {
                // The category folder is emptied because unZipAssetItem renames the extracted
                // content folder onto it.
                categoryOutputFolder.mkdirs();
                FMSFile.deleteFiles(categoryOutputFolder);
            }
            // Free space must be at least twice the asset size; the error reports the bytes still
            // left in the run.
            if(!storageHelper.isEnoughSpace(loader.getAssets().getSize() *2)){
                downloadProgressReport.onError(new InsufficientStorageException(getTotalSize() - getLoadedSize()));
                stopDownload();
                return false;
            }
            loader.loadInBackground();
        }
        // The size is added before the outcome is known; the retry path subtracts it again, so a
        // retried asset is counted once.
        long previousLoaded = getLoadedSize();
        previousLoaded += loader.getAssets().getSize();
        setLoadedSize(previousLoaded);

        boolean extracted = true;
        if (isZipFile)
            if (loader.getState() == AssetDownloader.LOADER_COMPLETE){
                // Only a completed zip download is extracted; a failed extraction leaves the asset
                // marked unfinished below.
                extracted = unZipAssetItem(loader, categoryOutputFolder);
            }

        // An idle loader was never started because the asset's sentinel showed it present.
        if ((loader.getState() == AssetDownloader.LOADER_COMPLETE && extracted) || loader.getState() == AssetDownloader.LOADER_IDLE)
            loader.getAssets().setDidFinishDownload(1);
        else {
            // A non-200 reply marks this asset unfinished but lets the run continue with the next
            // one.
            if (loader.e instanceof ResourceDownloadException) {
                FMSLog.i("Asset download exception: " + ((ResourceDownloadException) loader.e).responseCode + " Asset: " + downloadFileUrl);
                loader.getAssets().setDidFinishDownload(0);
            } else if (loader.e instanceof IOException) {

                // Only interrupted-I/O and unknown-host errors are retried, and only while retries
                // is below MAX_RETRY. Any other I/O error, or a failure at retries 10, ends the
                // run.
                if (!(loader.e instanceof InterruptedIOException
                    || loader.e instanceof UnknownHostException)
                    || retries >= MAX_RETRY) {
                    downloadProgressReport.onError(loader.e);
                    stopDownload();
                    return false;
                }

                // Each retry recurses with retries + 1 after undoing the size added above.
                waitForConnection();
                previousLoaded = getLoadedSize();
                previousLoaded -= loader.getAssets().getSize();
                setLoadedSize(previousLoaded);
                return callStartDownloadAsset(asset,retries + 1);
            } else
                loader.getAssets().setDidFinishDownload(0);
        }

        if (Thread.currentThread().isAlive())
            downloadProgressReport.onNext(loader.getAssets());

        return true;
    }

    /**
     * Unknown categories return false, which keeps them out of both the total size and the
     * download loop.
     */
    private boolean isCategoryExistAndNeedDownload(DMPAsset asset) {
        AssetCategories category = AssetCategoriesHelper.assetCategoryByValue(asset.getCategory());
        if (category == null) {
            return false;
        }else {
            int mode = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
            // Download only categories enabled for the selected operating mode.
            return AssetCategoriesHelper.forOperatingMode(mode)
                    .isFlagSet(category);
        }
    }

    /**
     * Every entry name is checked before anything is extracted, so an archive with one entry
     * resolving outside the database folder is rejected whole. After extraction, the content
     * subfolder is renamed onto the category folder and the zip is deleted. Only ZipException is
     * caught and turned into false.
     */
    private boolean unZipAssetItem(AssetDownloader loader,File categoryOutputFolder) {
        ZipFile zFile = null;
        boolean result = false;
        try {
            File zipFile = loader.getOutFile();
            zFile = new ZipFile(zipFile);
            File destFolder = storageHelper.getDatabaseFolderForContentId(contentId);
            List headers = zFile.getFileHeaders();
            if (headers != null) {
                for (Object header : headers) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isWithinFolder(destFolder, new File(destFolder, entryName))) {
                        throw new ZipException("Invalid zip entry: " + entryName);
                    }
                }
            }
            zFile.extractAll(destFolder.getAbsolutePath());
            File contentFolder = new File(storageHelper.getDatabaseFolderForContentId(contentId), "content");
            contentFolder.renameTo(categoryOutputFolder);
            zipFile.delete();
            result = true;
        } catch (ZipException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolve .. segments. Appending the separator stops a sibling
     * such as /data/cat2 passing as inside /data/cat. A path that cannot be resolved counts as
     * outside.
     */
    private static boolean isWithinFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void stopDownload() {
        // Clearing the flag and both sizes stops sendCurrentProgressDownload from reporting, and a
        // later run starts from zero.
        isRunning = false;
        setTotalSize(0);
        setLoadedSize(0);

        if (taskDownloadAssets != null)
            taskDownloadAssets.cancel(true);
    }

    @Override
    public void sendCurrentProgressDownload() {
        // Resends the current loaded and total sizes on demand; nothing is sent while no run is
        // active.
        if (isRunning) {
            UpdateEvents.UpdateAssetsDownloadProgress update = new UpdateEvents.UpdateAssetsDownloadProgress();
            update.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(),getTotalSize());
            rxBus.send(update);
        }
    }
    /**
     * Sleeps once for one second when offline and not interrupted; when online it returns at once.
     */
    private void waitForConnection() {
        if(!FMSUtils.isOnline()) {
            if(!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class DownloadAssets extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground.
            rxBus.send(new UpdateEvents.UpdateAssetsDownloadStart());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Sizes are reset here so a restarted run counts from zero. The total is fully summed
            // before any download, so every progress event uses the same denominator.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            setLoadedSize(0);
            setTotalSize(0);
            isRunning = true;
            List<DMPAsset> assets = dbHelper.getAllAssetsNotInstalled();
            // calculate total size for progress
            for(DMPAsset asset : assets) {
                if (!isCategoryExistAndNeedDownload(asset)) {
                    continue;
                }
                long previousTotal = getTotalSize();
                previousTotal += asset.getSize();
                setTotalSize(previousTotal);
            }

            for (DMPAsset asset : assets) {
                if (!isCategoryExistAndNeedDownload(asset)){ continue; }

                if (isCancelled())
                    return null;
                // A false result means stopDownload has already cancelled this task, so
                // updateAssetDownloaded is skipped and no completion event follows.
                if (!callStartDownloadAsset(asset,0)) {
                    return null;
                }
            }
            // Reached only when the loop finished without cancellation. The whole list is passed,
            // including category-skipped assets, whose flags this run did not change.
            dbHelper.updateAssetDownloaded(assets);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isRunning = false;
            // A cancelled run ends without the completion event.
            if (isCancelled())
                return;
            rxBus.send(new UpdateEvents.UpdateAssetsDownloadComplete());

        }
    }
}
