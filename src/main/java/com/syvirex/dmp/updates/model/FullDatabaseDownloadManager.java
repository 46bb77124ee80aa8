/*
 * Downloads the full database for one content id and checks its MD5 checksum. It then records the
 * update time and has DMPDatabaseHelper replace the database with the downloaded file. Each
 * attempt is a new Downloader thread whose callback relays progress, completion or failure to the
 * RxBus, mostly posted through the inherited handler. A failure starts the next attempt from that
 * callback until the retry limit is passed. isRunning and the loaded and total sizes are inherited
 * state that sendCurrentProgressDownload reads.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.ui.fragments.DMPInitialInstallProgressFragment;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class FullDatabaseDownloadManager extends DownloadManager {
    /**
     * Retries are counted from 0 and stop only once the count exceeds this value, so a download
     * gets up to 12 attempts: the first plus 11 retries.
     */
    final private int MAX_RETRY = 10;
    String urlToDownload;
    File outputFile;
    String checksum;
    long contentLength;
    OkHttpClient okHttpClient;

    DMPDatabaseHelper dbHelper;
    DMPLongPreference lastUpdateDateLong;
    Context mContext;
    private Downloader downloader;

    public FullDatabaseDownloadManager(Context mContext,
                                       String urlToDownload,
                                       long contentLength,
                                       File outputFile,
                                       String checksum,
                                       String contentId) {
        super(contentId);
        lastUpdateDateLong = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
        okHttpClient = DMPModule.getInstance().provideOkHttpClient();
        this.dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        this.mContext = mContext;
        this.urlToDownload = urlToDownload;
        this.outputFile = outputFile;
        this.checksum = checksum;
        this.contentLength = contentLength;
    }


    @Override
    public void startDownload() {
        FMSLog.v("startDownload: " + contentId);
        startNextDownload(0);
    }


    private void startNextDownload(int retries) {

        // When called from throwException, the old downloader is the calling thread itself, so
        // kill only flags a thread that is already finishing.
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }

        downloader = new Downloader(urlToDownload, outputFile, new Downloader.DownloadProgressReport() {

            @Override
            public void reportProgress(long loadedBytes, long totalBytes) {
                // Falls back to the expected content length when neither the response nor the
                // constructor gave a size.
                long _totalBytes = totalBytes == -1 ? contentLength : totalBytes;
                setLoadedSize(loadedBytes);
                setTotalSize(_totalBytes);
                handler.post(() ->
                        sendProgress()
                );

            }

            @Override
            public void complete() {
                isRunning = false;

                boolean checksumFailed = false;
                String newChecksum = "";
                // A null checksum skips verification. Otherwise the check counts as failed until
                // the MD5 is computed and matches, so a read error also fails it.
                if (checksum != null) {
                    checksumFailed = true;
                    try {
                        newChecksum = FMSUtils.fmsMD5Sum(new FileInputStream(outputFile));
                        checksumFailed = !newChecksum.equalsIgnoreCase(checksum);
                    } catch (Exception e) {
                    }
                }

                if (!checksumFailed) {
                    FMSLog.v("download complete: " + contentId);
                    // The update time is stored before the database is replaced. Both run on the
                    // download thread before the completion event is posted.
                    lastUpdateDateLong.set(Calendar.getInstance().getTimeInMillis());
                    dbHelper.replaceDatabaseWithFile(outputFile);
                    handler.post(() -> {
                        UpdateEvents.UpdateDBDownloadComplete updateDBDownloadComplete = new UpdateEvents.UpdateDBDownloadComplete();
                        updateDBDownloadComplete.outputFile = outputFile;
                        rxBus.send(updateDBDownloadComplete);
                    });


                } else {
                    FMSLog.v("Full database download failed checksum. We were given " + checksum + " but calculated " + newChecksum);

                    // This error is sent straight from the download thread, not through the
                    // handler, and no retry follows.
                    rxBus.send(new UpdateEvents.UpdateDBDownloadError());
                }

            }

            @Override
            public void throwException(Exception e) {
                setLoadedSize(0);
                setTotalSize(0);
                // Example: the attempt started with retries 11 fails, and 11 > 10, so no more
                // attempts are made and the error carrying the exception is posted.
                if (retries > MAX_RETRY) {
                    stopDownload();
                    handler.post(() -> {
                        UpdateEvents.UpdateDBDownloadError updateError = new UpdateEvents.UpdateDBDownloadError();
                        updateError.exception = e;
                        rxBus.send(updateError);
                    });
                } else {
                    // Waits at most one second, and only if offline. An attempt made while still
                    // offline fails at once with NoConnectionException, so an offline device uses
                    // up all attempts in about 11 seconds.
                    waitForConnection();
                    startNextDownload(retries + 1);
                }
            }
        }, okHttpClient, contentLength);
        isRunning = true;
        // Sent on every attempt, so listeners see a new start event after each retry.
        rxBus.send(new UpdateEvents.UpdateDBDownloadStart());
        downloader.start();
    }

    private void sendProgress() {
        UpdateEvents.UpdateDBDownloadProgress event = new UpdateEvents.UpdateDBDownloadProgress();
        // Both step arguments come from totalCountOfPartsForInitDownload(), whereas
        // sendCurrentProgressDownload passes only byte counts.
        event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize(), DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload(), DMPInitialInstallProgressFragment.totalCountOfPartsForInitDownload());
        rxBus.send(event);
    }


    @Override
    public void stopDownload() {
        // The killed Downloader deletes its partial file and does not call complete, so no
        // completion or error event follows.
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        isRunning = false;
    }

    @Override
    public void sendCurrentProgressDownload() {
        if (isRunning) {
            UpdateEvents.UpdateDBDownloadProgress event = new UpdateEvents.UpdateDBDownloadProgress();
            event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
            rxBus.send(event);
        }
    }

    private void waitForConnection() {
        if (!FMSUtils.isOnline() && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
