/*
 * Updates the changes data in one of two ways, chosen by initialDownload. The initial path checks
 * storage, then has DownloadDBService fetch the changes database file and waits on the bus for its
 * completion or error. The other path requests changes from the web service and writes a
 * successful response into DMPChangesDatabase. finish runs the helper's merge step after an
 * initial download. After a later fetch it notifies listeners, but only once the data update is
 * done.
 */
package com.syvirex.dmp.updates.task;

import android.content.Intent;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPChangesDatabase;
import com.syvirex.dmp.net.request.DMPChangesRequest;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.DownloadDBService;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.updates.model.DMPService;
import com.syvirex.dmp.utils.network.InsufficientStorageException;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DMPChangesUpdateTask extends DMPUpdateTask {

    /**
     * Bus subscription for the changes file download; set only on the initial path.
     */
    Subscription subscribeToChangesDBDownload;
    boolean initialDownload;

    public DMPChangesUpdateTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse model, boolean initialDownload) {
        super(application, listener, model);
        this.initialDownload = initialDownload;
    }

    @Override
    public void start() {
        super.start();
        if (initialDownload) {
            startDownloadChangesService(updatesResponse);
        } else {
            updateChanges();
        }
    }

    @Override
    public void error() {
        if (subscribeToChangesDBDownload != null) {
            subscribeToChangesDBDownload.unsubscribe();
        }
        super.error();
    }

    @Override
    public void finish() {
        if (initialDownload) {
            dbHelper.mergeAndRemoveOldChangesDatabase();
        }
        // Listeners hear about fetched changes only when the data update has already completed.
        if (!initialDownload && updateDataDone.get() ) {
            changesNotifier.notifyChanges(DMPApplication.getInstance());
        }

        if (subscribeToChangesDBDownload != null) {
            subscribeToChangesDBDownload.unsubscribe();
        }
        super.finish();
    }
    
    private void startDownloadChangesService(DMPUpdatesResponse model){
        //check if storage space is enough
        if(storageHelper.isEnoughSpace(model.changes.size)) {
            // The check uses changes.size, while the error path reports model.size.
            Intent startIntent = new Intent(application, DownloadDBService.class);
            startIntent.putExtra(DownloadDBService.KEY_EVENT, DownloadDBService.EVENT_START_CHANGES_DATABASE_DOWNLOAD);
            startIntent.putExtra("location", model.changes.location);
            startIntent.putExtra("checksum", model.changes.checksum);
            startIntent.putExtra("contentId", contentId);
            // The file goes into the content's database folder as <version>-changes, e.g. version
            // 12 gives 12-changes.
            startIntent.putExtra("outputFile", new File(storageHelper.getDatabaseFolderForContentId(contentId), model.version + "-changes").getAbsolutePath());
            application.startService(startIntent);
            // Subscribes only if no live subscription exists.
            if (subscribeToChangesDBDownload == null || subscribeToChangesDBDownload.isUnsubscribed()) {
                subscribeToChangesDBDownload = subscribeToChangesDBDownload();
            }
        }else{
            UpdateEvents.UpdateError updateError = new UpdateEvents.UpdateDBDownloadError();
            updateError.exception = new InsufficientStorageException(model.size);
            rxBus.send(updateError);
            telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", "insufficient-storage");
            error();
        }
    }

    private Subscription subscribeToChangesDBDownload() {
        return rxBus.toObserverable().subscribe(e -> {
            // Start and progress events are ignored; only the error and completion events end the
            // task.
            if (e instanceof UpdateEvents.UpdateChangesDownloadStart || e instanceof UpdateEvents.UpdateChangesDownloadProgress) {
            } else if (e instanceof UpdateEvents.UpdateChangesDownloadError) {
                error();
            } else if (e instanceof UpdateEvents.UpdateChangesDownloadComplete) {
                finish();
            }

        }, exception -> {
            telemetry.addTelemetryEntry("dm-error-rx-throw", "update_helper_subs_changes_download", exception);
            error();
        });
    }

    public void updateChanges() {
        DMPService webservice = FMSWebservice.FMSWebservice(DMPService.class);
        String appId = FMSApplication.getInstance().getAppId();

        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId));
        payload.request = new DMPChangesRequest(contentId);

        // No response within 60 seconds is treated as an error. observeOn comes after doOnNext and
        // doOnError, so it does not move those callbacks, and the finish and error they call, onto
        // the main thread.
        webservice.changes(appId, payload).timeout(60, TimeUnit.SECONDS)
                .doOnNext(response -> {
                    // An unsuccessful response skips the merge but still finishes the task rather
                    // than failing it.
                    if (response.success) {
                        //merge changes db
                        DMPChangesDatabase changesDatabase = DMPChangesDatabase.getInstanceForContentId(contentId);
                        changesDatabase.update(response.response);
                    }
                    finish();
                })
                .doOnError(error -> {
                    // Posts a plain UpdateError with no exception attached.
                    rxBus.send(new UpdateEvents.UpdateError());
                    error();
                })
                .onErrorReturn(error -> {
                    // doOnError has already reported the failure. The null return ends the stream
                    // quietly instead of passing the error on to subscribe(), which has no error
                    // handler.
                    return null;
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    @Override
    public String getDescription() {
        return "DMPChangesUpdateTask";
    }
}
