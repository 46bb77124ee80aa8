/*
 * Downloads a content database by starting DownloadDBService with an intent, as a full or an
 * incremental download depending on the constructor flag. It then watches the shared rxBus for
 * that download's error or complete events and turns them into the base class's error() or
 * finish(). Free space is checked against updatesResponse.size first; if it is too small, the task
 * posts an error event, records telemetry and fails without starting the service. error() and
 * finish() unsubscribe any live bus subscription before the base class notifies the listener. Only
 * a completed full download also promotes newOperatingMode into currentOperatingMode and clears
 * forceFullDownloadNextUpdate.
 */
package com.syvirex.dmp.updates.task;

import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.DownloadDBService;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;

import java.io.File;

import rx.Subscription;

public class DMPDatabaseUpdateTask extends DMPUpdateTask {

    /**
     * Chosen at construction; start() reads it to pick the incremental or the full download path.
     */
    boolean incremental;

    /**
     * In this class it is read only by getDescription().
     */
    String databaseMode;

    /**
     * Bus subscription for full-download events; null until the full path first has enough space.
     */
    Subscription subscribeToDBDownload;

    /**
     * Bus subscription for incremental-download events; null until the incremental path first has
     * enough space.
     */
    Subscription subscribeToIncrementalDownload;


    public DMPDatabaseUpdateTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse, String databaseMode, boolean incremental) {
        super(application, listener, updatesResponse);
        this.databaseMode = databaseMode;
        this.incremental = incremental;
    }

    @Override
    public void start() {
        super.start();
        // super.start() runs first, so the listener always sees onTaskStarted before the
        // onTaskFinishedWithError that a storage failure reports within this same call.
        if (incremental)
            startDownloadIncrementalDBService(updatesResponse);
        else
            startDownloadDBService(updatesResponse);
    }

    @Override
    public void error() {
        // The subscriptions listen on the shared bus and filter by event type only, so without
        // unsubscribing, later download events could call error() or finish() on this task again
        // after it has ended.
        if (subscribeToDBDownload != null && !subscribeToDBDownload.isUnsubscribed())
            subscribeToDBDownload.unsubscribe();
        if (subscribeToIncrementalDownload != null && !subscribeToIncrementalDownload.isUnsubscribed())
            subscribeToIncrementalDownload.unsubscribe();
        super.error();
    }

    @Override
    public void finish() {
        if (subscribeToDBDownload != null && !subscribeToDBDownload.isUnsubscribed())
            subscribeToDBDownload.unsubscribe();
        if (subscribeToIncrementalDownload != null && !subscribeToIncrementalDownload.isUnsubscribed())
            subscribeToIncrementalDownload.unsubscribe();
        super.finish();
    }

    private void startDownloadIncrementalDBService(DMPUpdatesResponse updatesResponse) {
        FMSLog.i("DMPUpdateHelper: startDownloadIncrementalDBService");

        // The incremental path checks space against the same updatesResponse.size used for a full
        // download.
        if (storageHelper.isEnoughSpace(updatesResponse.size)) {
            Intent intent = new Intent(application, DownloadDBService.class);
            intent.putExtra(DownloadDBService.KEY_EVENT, DownloadDBService.EVENT_START_INCREMENTAL_DATABASE_DOWNLOAD);
            intent.putExtra("location", updatesResponse.location);
            intent.putExtra("checksum", updatesResponse.checksum);
            intent.putExtra("contentId", contentId);
            // The file is named by the response version inside the content's database folder, so
            // version "12" writes to <databaseFolder>/12.
            intent.putExtra("outputFile", new File(storageHelper.getDatabaseFolderForContentId(contentId), updatesResponse.version).getAbsolutePath());
            application.startService(intent);
            // A subscription already unsubscribed by error or finish is replaced, so a restarted
            // incremental download is observed again.
            if (subscribeToIncrementalDownload == null || subscribeToIncrementalDownload.isUnsubscribed())
                subscribeToIncrementalDownload = subscribeToIncrementalDownload();
        } else {
            UpdateEvents.UpdateError updateError = new UpdateEvents.UpdateIncrementalDownloadError();
            updateError.exception = new InsufficientStorageException(updatesResponse.size);
            rxBus.send(updateError);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            // Reaches the overridden error(), which unsubscribes anything still live and then
            // moves the state to Error.
            error();
        }
    }

    private Subscription subscribeToIncrementalDownload() {
        // Start and progress events are ignored, and events of any other type fall through every
        // branch untouched; only the incremental error and complete types end the task.
        return rxBus.toObserverable().subscribe(event -> {
            if ((event instanceof UpdateEvents.UpdateIncrementalDownloadStart) ||
                    (event instanceof UpdateEvents.UpdateIncrementalDownloadProgress)
            ) {
                // do nothing
            } else if (event instanceof UpdateEvents.UpdateIncrementalDownloadError) {
                error();
            } else if (event instanceof UpdateEvents.UpdateIncrementalDownloadComplete) {
                finish();
            }
        }, error -> {
            // An Rx error terminates this subscription, so the failure is logged and the task
            // fails instead of waiting for events that will never arrive.
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_increment_download", error);
            error();
        });
    }

    private void startDownloadDBService(DMPUpdatesResponse updatesResponse) {
        if (storageHelper.isEnoughSpace(updatesResponse.size)) {
            Intent intent = new Intent(application, DownloadDBService.class);
            intent.putExtra(DownloadDBService.KEY_EVENT, DownloadDBService.EVENT_START_FULL_DATABASE_DOWNLOAD);
            intent.putExtra("location", updatesResponse.location);
            intent.putExtra("checksum", updatesResponse.checksum);
            intent.putExtra("outputFile", new File(storageHelper.getDatabaseFolderForContentId(contentId), updatesResponse.version).getAbsolutePath());
            // Only the full download passes the expected length to the service.
            intent.putExtra("contentLength", updatesResponse.size);
            intent.putExtra("contentId", contentId);
            application.startService(intent);
            // As on the incremental path, a subscription already unsubscribed is replaced, so a
            // restarted full download is observed again.
            if (subscribeToDBDownload == null || subscribeToDBDownload.isUnsubscribed())
                subscribeToDBDownload = subscribeToDBDownload();
        } else {
            // A full-download error type is used here, so listeners on the bus can tell the two
            // paths apart.
            UpdateEvents.UpdateError updateError = new UpdateEvents.UpdateDBDownloadError();
            updateError.exception = new InsufficientStorageException(updatesResponse.size);
            rxBus.send(updateError);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    private Subscription subscribeToDBDownload() {
        return rxBus.toObserverable().subscribe(event -> {
            if ((event instanceof UpdateEvents.UpdateDBDownloadStart) ||
                    (event instanceof UpdateEvents.UpdateDBDownloadProgress)
            ) {
                // do nothing
            } else if (event instanceof UpdateEvents.UpdateDBDownloadError) {
                error();
            } else if (event instanceof UpdateEvents.UpdateDBDownloadComplete) {

                // The stored new-mode value goes through operatingModeWithOrdinal before it
                // becomes the current mode; this happens only after a full download completes.
                int nextOnline = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
                currentOperatingMode.set(nextOnline);
                forceFullDownloadNextUpdate.set(false);

                // The version is read from the database helper after the download has completed.
                telemetry.addTelemetryEntry("dm-content-updated", "current-version", dbHelper.getVersionDb());

                finish();
            }
        }, error -> {
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_db_download", error);
            error();
        });
    }

    @Override
    public String getDescription() {
        // Produces, for example, "DMPDatabaseUpdateTask <databaseMode> incremental = true".
        return "DMPDatabaseUpdateTask "+databaseMode + (incremental ? " incremental = true" : " incremental = false");
    }
}
