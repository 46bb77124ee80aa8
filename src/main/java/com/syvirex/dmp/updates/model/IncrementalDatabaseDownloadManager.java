/*
 * Downloads an incremental database file for one content id. Once its MD5 checksum matches, it
 * moves the file to the name incremental in the content's database folder, then posts a completion
 * event with that file. Progress goes out as step 1 of 3 on the RxBus; DMPIncrementalMigration's
 * deletion and insertion passes send steps 2 and 3. Unlike the full download, a failure is not
 * retried: the first exception stops the download and posts an error.
 */
package com.syvirex.dmp.updates.model;

import android.content.Context;

import com.syvirex.dmp.DMPModule;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class IncrementalDatabaseDownloadManager extends DownloadManager {
    String urlToDownload;
    File outputFile;
    String checksum;
    private Downloader downloader;
    OkHttpClient okHttpClient;

    public IncrementalDatabaseDownloadManager(Context mContext,
                                              String urlToDownload,
                                              File outputFile,
                                              String checksum,
                                              String contentId) {
        super(contentId);
        okHttpClient = DMPModule.getInstance().provideOkHttpClient();
        this.urlToDownload = urlToDownload;
        this.outputFile = outputFile;
        this.checksum = checksum;
    }

    @Override
    public void startDownload() {

        // A restart kills any downloader still running; that downloader stops without calling
        // complete and deletes its partial file.
        if (downloader != null && downloader.isAlive()) {
            downloader.kill();
        }
        downloader = new Downloader(urlToDownload, outputFile, new Downloader.DownloadProgressReport() {
            @Override
            public void reportProgress(long loadedBytes, long totalBytes) {

                setLoadedSize(loadedBytes);
                setTotalSize(totalBytes);

                // The lambda uses the callback's own arguments, not the stored sizes, so each
                // posted event carries the values of that one report.
                handler.post(() -> {
                    UpdateEvents.UpdateIncrementalDownloadProgress event = new UpdateEvents.UpdateIncrementalDownloadProgress();
                    event.downloadProgressEvent = new DownloadProgressEvent(loadedBytes, totalBytes, 1, 3);
                    rxBus.send(event);
                });
            }

            @Override
            public void complete() {
                isRunning = false;
                boolean checksumFailed = false;
                String newChecksum = "";
                // A null checksum skips verification. A failure to read or hash the file leaves
                // checksumFailed true.
                if (checksum != null) {
                    checksumFailed = true;
                    try {
                        newChecksum = FMSUtils.fmsMD5Sum(new FileInputStream(outputFile));
                        checksumFailed = !newChecksum.equalsIgnoreCase(checksum);
                    } catch (Exception e) {
                    }
                }
                if (!checksumFailed) {
                    //Move newly downloaded incremental file to incremental location
                    File dbFolder = storageHelper.getDatabaseFolderForContentId(contentId);
                    File incremental = new File(dbFolder, "incremental");
                    // The current time in milliseconds keeps this name apart from files left by
                    // earlier runs.
                    File tempDelete = new File(dbFolder, "delete" + Calendar.getInstance().getTimeInMillis());
                    // The old incremental file is first renamed away so the new file can take its
                    // name, and it is deleted only once the new file has taken it; otherwise it is
                    // put back and the download reports an error.
                    incremental.renameTo(tempDelete);
                    if (!outputFile.renameTo(new File(dbFolder, "incremental"))) {
                        tempDelete.renameTo(incremental);
                        // This error is sent directly from the download thread, as is the checksum
                        // error below, while success goes through the handler.
                        rxBus.send(new UpdateEvents.UpdateIncrementalDownloadError());
                        return;
                    }
                    // When no incremental file existed before, tempDelete was never created and
                    // this delete does nothing.
                    tempDelete.delete();

                    handler.post(() -> {
                        UpdateEvents.UpdateIncrementalDownloadComplete updateIncrementalDownloadComplete = new UpdateEvents.UpdateIncrementalDownloadComplete();
                        // A new File for the same path, since outputFile still names the download
                        // location after the rename.
                        updateIncrementalDownloadComplete.outputFile = new File(dbFolder, "incremental");
                        rxBus.send(updateIncrementalDownloadComplete);
                    });


                } else {
                    FMSLog.v("Incremental database download failed checksum. We were given " + checksum + " but calculated " + newChecksum);
                    rxBus.send(new UpdateEvents.UpdateIncrementalDownloadError());
                }

            }

            @Override
            public void throwException(Exception e) {
                setLoadedSize(0);
                setTotalSize(0);
                // No retry: the download stops and isRunning is cleared before the error, carrying
                // the exception, is posted.
                stopDownload();
                handler.post(() -> {
                    UpdateEvents.UpdateIncrementalDownloadError incrementalDownloadError = new UpdateEvents.UpdateIncrementalDownloadError();
                    incrementalDownloadError.exception = e;
                    rxBus.send(incrementalDownloadError);
                });
            }
        }, okHttpClient, -1);
        isRunning = true;
        downloader.start();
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
        // Resends the stored byte counts only while a download is active, using the constructor
        // without step numbers.
        if (isRunning) {
            UpdateEvents.UpdateIncrementalDownloadProgress event = new UpdateEvents.UpdateIncrementalDownloadProgress();
            event.downloadProgressEvent = new DownloadProgressEvent(getLoadedSize(), getTotalSize());
            rxBus.send(event);
        }
    }
}
