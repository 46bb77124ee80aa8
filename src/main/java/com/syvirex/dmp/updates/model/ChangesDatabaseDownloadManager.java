/*
 * Downloads one changes database file to outputFile, checks its MD5 sum when a checksum is given,
 * and moves it into place as topic_changes.db in the content's database folder. startNextDownload
 * builds a Downloader whose callbacks report progress, finish with the swap and a completion
 * event, or retry after a failure. Start, progress, completion and error events go out on rxBus.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class ChangesDatabaseDownloadManager extends DownloadManager {

    OkHttpClient okHttpClient = DMPModule.getInstance().provideOkHttpClient();
    File outputFile;
    Context mContext;
    String urlToDownload;
    String checksum;

    private Downloader downloader;
    /**
     * Same rule as for the asset zips: attempts continue while the retry count is at most 10, so
     * there are up to 12 attempts in all.
     */
    private final int MAX_RETRY = 10;


    public ChangesDatabaseDownloadManager(Context mContext, String contentId, String urlToDownload, File outputFile, String checksum) {
        super(contentId);
        this.mContext = mContext;
        this.urlToDownload = urlToDownload;
        this.outputFile = outputFile;
        this.checksum = checksum;
    }

    @Override
    public void startDownload() {
        startNextDownload(0);
    }

    private void startNextDownload(int retryCount) {
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        downloader = new Downloader(urlToDownload, outputFile, new Downloader.DownloadProgressReport() {
            @Override
            public void reportProgress(long loadedSize, long totalSize) {
                ChangesDatabaseDownloadManager.this.setLoadedSize(loadedSize);
                ChangesDatabaseDownloadManager.this.setTotalSize(totalSize);
                handler.post(() -> {
                    sendProgress();
                });
            }

            @Override
            public void complete() {
                isRunning = false;
                boolean failed = false;
                String checksumFailed = "";
                // Without a checksum the file is accepted. With one, a hashing exception leaves
                // failed true, and the hex comparison ignores case.
                if (checksum != null) {
                    failed = true;
                    try {
                        checksumFailed = FMSUtils.fmsMD5Sum(new FileInputStream(outputFile));
                        failed = !checksumFailed.equalsIgnoreCase(checksum);
                    } catch (Exception e) {

                    }
                }
                if (!failed) {
                    // The old database is first renamed to a unique name built from the current
                    // time in milliseconds, which frees topic_changes.db for the move. The new
                    // file is moved in, and only then is the renamed copy deleted.
                    File outputDBFolder = storageHelper.getDatabaseFolderForContentId(contentId);
                    File revisionFile = new File(outputDBFolder, "topic_changes.db");
                    File deleteRevisionFile = new File(outputDBFolder, "delete" + Calendar.getInstance().getTimeInMillis());
                    revisionFile.renameTo(deleteRevisionFile);
                    outputFile.renameTo(new File(outputDBFolder, "topic_changes.db"));
                    deleteRevisionFile.delete();
                    handler.post(() -> {
                        UpdateEvents.UpdateChangesDownloadComplete event = new UpdateEvents.UpdateChangesDownloadComplete();
                        event.outputFile = outputFile;
                        rxBus.send(event);
                    });
                } else {
                    //send error
                    FMSLog.v("Changes database download failed checksum. We were given " + checksum + " but calculated " + checksumFailed);
                    rxBus.send(new UpdateEvents.UpdateChangesDownloadError());
                }
            }

            @Override
            public void throwException(Exception e) {
                setLoadedSize(0);
                setTotalSize(0);
                // Past the retry limit the download is stopped and the error is posted. Otherwise
                // it waits about a second if offline and downloads the whole file again.
                if (retryCount > MAX_RETRY) {
                    stopDownload();
                    handler.post(() -> {
                        UpdateEvents.UpdateChangesDownloadError error = new UpdateEvents.UpdateChangesDownloadError();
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
        rxBus.send(new UpdateEvents.UpdateDBDownloadStart());
        downloader.start();
    }


    /**
     * Passes the total part count as both the current part and the total, so this download is
     * reported as the last part of the initial install.
     */
    private void sendProgress() {
        UpdateEvents.UpdateChangesDownloadProgress event = new UpdateEvents.UpdateChangesDownloadProgress();
        event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize(),
                DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload(),
                DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());

        rxBus.send(event);
    }


    @Override
    public void stopDownload() {
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        isRunning = false;
    }

    @Override
    public void sendCurrentProgressDownload() {
        if (isRunning) {
            UpdateEvents.UpdateChangesDownloadProgress event = new UpdateEvents.UpdateChangesDownloadProgress();
            // This report carries only the sizes, without part numbers.
            event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
            rxBus.send(event);
        }
    }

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
