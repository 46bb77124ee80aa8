/*
 * Downloads a caller-supplied map of on-demand assets one at a time on a background AsyncTask.
 * When the device is offline, a polling task waits first and restarts the download once a
 * connection appears. Each asset is fetched from the base URL plus its category name and asset id
 * into that category's cache folder. Archived categories are unzipped there and marked with a
 * ".sentinel" file, while image and thumbnail files serve as their own marker. Progress and errors
 * are posted through the inherited handler onto the rx bus, and the loaded-size counter shared
 * with the parent class grows per asset.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;
import android.os.AsyncTask;

import com.syvirex.dmp.DMPAsset;
import com.syvirex.dmp.DMPModule;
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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class OnDemandAssetsDownloadManager extends DownloadManager {

    DMPDatabaseHelper dbHelper;
    OkHttpClient okHttpClient;
    String baseUrl;
    /**
     * Caps the recursive retries of transient network failures: retry values 0 to 10 are tried, so
     * one asset gets at most eleven attempts.
     */
    private final int MAX_RETRY = 10;


    /**
     * Keyed by the id that progress events report back as idInDoc; set it before startDownload,
     * since a null map makes the run finish at once with only start and complete events.
     */
    HashMap<Integer,DMPAsset> itemsForDownload;
    Context mContext;
    public OnDemandAssetsDownloadManager(Context context, String contentId) {
        super(contentId);
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        okHttpClient = DMPModule.getInstance().provideOkHttpClient();
        // Read once here, so this instance keeps using the same base URL for every asset it
        // downloads.
        baseUrl = dbHelper.getBaseUrl();
        mContext=context;
    }

    public void setItemsForDownload(HashMap<Integer, DMPAsset> itemsForDownload) {
        this.itemsForDownload = itemsForDownload;
    }

    @Override
    public void startDownload() {
        // Any earlier download or wait task is cancelled first, so a restart does not leave it
        // running alongside the new one; the wait task calls back into this method once online,
        // which re-runs the connectivity check.
        if ( taskDownloadAssets != null)
            taskDownloadAssets.cancel(true);
        if ( taskWaitForConnection != null)
            taskWaitForConnection.cancel(true);

        if ( FMSUtils.isOnline() ) {
            taskDownloadAssets = new OnDemandDownloadAssetsTask();
            taskDownloadAssets.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        } else {
            taskWaitForConnection = new OnDemandWaitForConnectionTask();
            taskWaitForConnection.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
    }


    private class OnDemandDownloadAssetsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            rxBus.send(new UpdateEvents.UpdateOnDemandAssetsDownloadStart());
        }

        @Override
        protected Void doInBackground(Void... params) {

            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            // Reset the progress counters
            setLoadedSize(0L);
            setTotalSize(0L);

            isRunning=true;
            if(itemsForDownload!=null) {
                for (Integer key : itemsForDownload.keySet()) {
                    // Cancellation is checked here, before each asset is started.
                    if (isCancelled()) return null;
                    DMPAsset asset = itemsForDownload.get(key);
                    if (asset != null) {
                        // False means the run must end (not enough storage, an unrecoverable I/O
                        // error, an unknown category or an id outside its folder), so the
                        // remaining assets are skipped.
                        if (!callStartDownloadAsset(key, asset, 0))
                            return null;
                    }else
                    {
                        FMSLog.e("OnDemandDownloadAssetsTask: "+"Asset for id "+key+" was null");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            isRunning=false;
            if ( !isCancelled() ) {
                rxBus.send(new UpdateEvents.UpdateOnDemandAssetsDownloadComplete());
            }
        }
    }
    /**
     * Both callbacks can be called on the download worker thread, so the events are posted through
     * handler rather than sent from that thread.
     */
    DownloadOnDemandItemAssetProgress downloadProgressReport = new DownloadOnDemandItemAssetProgress() {
        @Override
        public void onNext(final Integer idInDoc, final DMPAsset assets) {
            handler.post(()->{
                UpdateEvents.UpdateOnDemandAssetsDownloadProgress progress = new UpdateEvents.UpdateOnDemandAssetsDownloadProgress();
                progress.idInDoc = idInDoc;
                progress.assets = assets;
                rxBus.send(progress);
            });
        }

        @Override
        public void onError(final Exception e) {
            handler.post(()->{
                UpdateEvents.UpdateOnDemandAssetsDownloadError errorUpdate = new UpdateEvents.UpdateOnDemandAssetsDownloadError();
                errorUpdate.exception = e;
                rxBus.send(errorUpdate);
            });
        }
    };


    /**
     * Downloads one asset on the calling thread, unpacks it if its category is archived, and
     * returns false only when the whole run should end; transient network errors recurse with
     * retry+1. Example: category value 8 ("calculator") and id "a1" give the URL baseUrl +
     * "calculator/a1" and the file "a1" in the calculator cache folder.
     */
    public boolean callStartDownloadAsset(Integer id, DMPAsset asset,int retry) {
        if(asset==null)
        {
            FMSLog.e("OnDemandAssetsDownloadManager.callStartDownloadAsset: we were given a null asset for id "+id+" on retry "+retry);
            return false;
        }
        int categoryValue = asset.getCategory();
        AssetCategories category = AssetCategoriesHelper.assetCategoryByValue(categoryValue);

        // No match covers the value 0, combined bit values and categories not enabled in the
        // resource list; the run then ends without an error event.
        if (category == null)
            return false;

        String url = this.baseUrl + category.getName() + "/" + asset.getAssetId();
        File categoryDir = storageHelper.getCachedCategoryFolder(category);
        File zipFile = new File(categoryDir, asset.getAssetId());
        // Compares canonical paths, so an asset id such as "../x" that would land outside the
        // category folder is refused.
        if (!isInsideFolder(categoryDir, zipFile)) {
            FMSLog.e("OnDemandAssetsDownloadManager.callStartDownloadAsset: asset id " + asset.getAssetId() + " resolves outside of its category folder");
            return false;
        }
        AssetDownloader thisAsset = new AssetDownloader(asset, url, zipFile, okHttpClient);

        // For image and thumbnail the downloaded file itself marks completion, so an existing file
        // is not fetched again; other categories use "<id>.sentinel", which is written only after
        // a successful unzip.
        File sentinelFile = new File(categoryDir, asset.getAssetId() + (AssetCategoriesHelper.isCategoryCheckedByName(category) ? "" : ".sentinel"));

        if( retry > 0 ) {
            // On a retry the marker is removed so the asset is fetched again; for image and
            // thumbnail this deletes the earlier download itself.
            sentinelFile.delete();
        }

        if( !sentinelFile.exists() ) {
            if (!AssetCategoriesHelper.isCategoryCheckedByName(category)) {
                // Before a fresh download of an archived category, its whole folder is emptied and
                // recreated, which removes content extracted earlier for that category.
                FMSFile.deleteFiles(categoryDir);
                categoryDir.mkdirs();
            }

            // require twice the asset size in free space
            if (!storageHelper.isEnoughSpace(thisAsset.getAssets().getSize() * 2)) {
                // The reported shortfall is the remaining byte count of the run, total minus
                // loaded, taken before stopDownload resets both counters to zero.
                downloadProgressReport.onError(new InsufficientStorageException(getTotalSize() - getLoadedSize()));
                stopDownload();
                return false;
            }
            // The outcome is read afterwards from getState() and the e field.
            thisAsset.loadInBackground();
        }

        // add the size of the resource to our total known loaded
        setLoadedSize(getLoadedSize() + thisAsset.getAssets().getSize());

        // unpack archived categories and mark them with a sentinel file (state 2: download finished)
        if(!AssetCategoriesHelper.isCategoryCheckedByName(category)&& thisAsset.getState() == AssetDownloader.LOADER_COMPLETE ) {
            if(unZipAssetItem(thisAsset, categoryDir)) {
                sentinelFile = new File(categoryDir,thisAsset.getAssets().getAssetId() + ".sentinel");
                try {
                    // A failure to create the marker is only printed; with no marker, the next run
                    // empties the folder and downloads this asset again.
                    sentinelFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Nothing usable was extracted: the failure is reported and the run goes on with
                // the next asset.
                downloadProgressReport.onError(new ZipException("Could not extract asset " + asset.getAssetId()));
                return true;
            }
        }

        // Did we have an error?
        if ( thisAsset.getState() != AssetDownloader.LOADER_COMPLETE) {
            // An HTTP-level failure is only logged; it and any error that is not an IOException
            // fall through to the onNext report below, and the run goes on with the next asset.
            if ( thisAsset.e instanceof ResourceDownloadException) {
                ResourceDownloadException e = (ResourceDownloadException) thisAsset.e;
                FMSLog.i("Asset download exception: " + e.responseCode + " Asset: " + url);
            } else if( thisAsset.e instanceof IOException) {
                // Only the listed kinds of transient error are retried, and only while retry is
                // below MAX_RETRY; any other I/O error reports onError and ends the whole run.
                if( (thisAsset.e instanceof TimeoutException || thisAsset.e instanceof InterruptedIOException || thisAsset.e instanceof UnknownHostException) && ( retry < MAX_RETRY )){
                    if ( !FMSUtils.isOnline() ) {
                        rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStart());

                        // Polls once a second until online; an interrupt restores the flag and so
                        // ends the loop, after which the retry still goes ahead.
                        while ( !FMSUtils.isOnline() && !Thread.currentThread().isInterrupted() ) {
                            try {
                                Thread.sleep(1000L);// wait for 1 sec
                            }
                            catch(InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }

                        rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
                    }
                    // Undoes the size added above so the retried asset is not counted twice; e.g.
                    // with 30 loaded and an asset of 10, the counter goes 30, 40, back to 30, and
                    // the retry adds the 10 again.
                    setLoadedSize(getLoadedSize() - thisAsset.getAssets().getSize());
                    return callStartDownloadAsset(id, asset, retry+1);// retry 
                } else {
                    downloadProgressReport.onError(thisAsset.e);
                    stopDownload();
                    return false;
                }
            }
        }

        if ( Thread.currentThread().isAlive() ) {
            downloadProgressReport.onNext(id, asset);
        }

        return true;
    }

    /**
     * Checks every entry name before extracting anything, so one entry resolving outside cachesDir
     * rejects the whole archive. On success the archive file is deleted and only the extracted
     * content remains; any ZipException yields false.
     */
    private boolean unZipAssetItem(AssetDownloader thisAsset, File cachesDir)
    {
        try {
            ZipFile zipFile = new ZipFile(thisAsset.getOutFile());
            List headers = zipFile.getFileHeaders();
            if (headers != null) {
                for (Object header : headers) {
                    String entryName = ((FileHeader) header).getFileName();
                    if (!isInsideFolder(cachesDir, new File(cachesDir, entryName))) {
                        FMSLog.e("OnDemandAssetsDownloadManager.unZipAssetItem: entry " + entryName + " resolves outside of " + cachesDir.getAbsolutePath());
                        return false;
                    }
                }
            }
            zipFile.extractAll(cachesDir.getAbsolutePath());
            thisAsset.getOutFile().delete();
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator is appended so that
     * "/c/cssx/a" does not count as inside "/c/css". An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(folderPath) || filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void stopDownload() {
        // cancel(true) interrupts the task's thread, which ends the connectivity wait loop in
        // callStartDownloadAsset; a cancelled task gets no onPostExecute, so no complete event is
        // sent.
        isRunning=false;
        setTotalSize(0L);
        setLoadedSize(0L);
        if ( taskDownloadAssets!=null)
            taskDownloadAssets.cancel(true);
        if ( taskWaitForConnection != null)
            taskWaitForConnection.cancel(true);
    }

    OnDemandDownloadAssetsTask taskDownloadAssets;
    OnDemandWaitForConnectionTask taskWaitForConnection;
    @Override
    public void sendCurrentProgressDownload(){

    }
    private class OnDemandWaitForConnectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStart());
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            // cancel(true) interrupts the sleep; the exception is ignored and the loop then exits
            // on the isCancelled check.
            while ( !FMSUtils.isOnline() && !isCancelled() ) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
            // Restarting re-checks connectivity, so if the device went offline again, another wait
            // task is started.
            startDownload();
        }

        @Override
        protected void onCancelled(Void result) {
            // On cancellation only the stop event is sent and no download starts.
            rxBus.send(new UpdateEvents.UpdateOnDemandWaitingForConnectionStop());
            super.onCancelled(result);
        }

    }


    /**
     * onNext receives the map key and the asset after each processed asset; onError receives the
     * failure that skipped an asset or stopped the run.
     */
    public interface DownloadOnDemandItemAssetProgress
    {
        void onNext(Integer idInDoc, DMPAsset assets);
        void onError(Exception e);
    }
}
