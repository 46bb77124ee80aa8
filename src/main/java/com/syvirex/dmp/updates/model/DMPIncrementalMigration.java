/*
 * Applies a downloaded incremental database file to one content's SQLite database on a background
 * thread and delivers the result to an observer on the Android main thread. startMigrate makes a
 * fresh DMPMigrateWorker and subscribes to migrate. migrate calls the worker's doAttach, then
 * doMigrate's deletion, insertion and sqlite_sequence steps, then setTransactionSuccess on full
 * success, then doDetach. The table passes post progress on the RxBus and check between tables
 * whether destroy has cancelled the subscription. A failed migration adds a telemetry entry and
 * sets the preference that forces a full download on the next update.
 */
package com.syvirex.dmp.updates.model;

import android.database.Cursor;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.updates.events.DownloadProgressEvent;
import com.syvirex.dmp.updates.model.incremental.DMPMigrateWorker;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.SafeSubscriberHelper;
import com.syvirex.dmp.utils.rxbus.RxBus;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;
import com.zalnolin.fmslib.FMSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DMPIncrementalMigration {

    /**
     * One instance per contentId, made on first request. Entries are never removed here, so later
     * calls return the same object, still holding its last worker and subscription.
     */
    private static final HashMap<String, DMPIncrementalMigration> instances = new HashMap<>();

    String contentId;
    DMPDatabaseHelper dbHelper;
    DMPStorageHelper storageHelper;
    DMPBooleanPreference forceFullDownloadNextUpdate;
    RxBus rxBus;
    DMPTelemetry telemetry;
    DMPMigrateWorker migrateWorker;
    Subscription subscriptionSafe;


    private DMPIncrementalMigration(String contentId) {
        this.contentId = contentId;
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        storageHelper = DMPStorageHelper.getInstance();
        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        rxBus = RxBus.getInstance();
        telemetry = DMPTelemetry.getInstance();
    }

    public static DMPIncrementalMigration getInstanceForContentId(String contentId) {
        if (instances.get(contentId) == null) {
            instances.put(contentId, new DMPIncrementalMigration(contentId));
        }
        return instances.get(contentId);
    }


    /**
     * Each call replaces the worker and the stored subscription, so destroy can only cancel the
     * most recent run.
     */
    public void startMigrate(File databaseFile, Observer<MigrateEvent> migrateObserver) {
        migrateWorker = new DMPMigrateWorker(dbHelper, storageHelper);
        subscriptionSafe = SafeSubscriberHelper.safeSubscribe(migrate(databaseFile), migrateObserver);
    }


    /** The migration thread can start before startMigrate has stored the subscription. */
    private boolean isUnsubscribed() {
        return subscriptionSafe != null && subscriptionSafe.isUnsubscribed();
    }

    private Observable<MigrateEvent> migrate(File databaseFile) {
        return Observable.<MigrateEvent>create(subscriber -> {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            MigrateEvent event = new MigrateEvent();
            migrateWorker.doAttach(databaseFile, event);
            // The event is emitted whatever doAttach set in it. doOnNext runs on the same
            // background thread before observeOn hands the final event to the main thread.
            subscriber.onNext(event);
            subscriber.onCompleted();
        }).doOnNext(event -> {
            // Migration only runs if doAttach reported success. Otherwise the event goes to the
            // observer unchanged, after the detach.
            if (event.success) {
                String telemetryFailureStr = doMigrate(event);
                if (event.success) {
                    //if it is a success transaction
                    migrateWorker.setTransactionSuccess();
                } else {
                    telemetry.addTelemetryEntry("dm-content-update-failed", "failure-reason", telemetryFailureStr);
                    // Example: if destroy cancels after doAttach succeeds but before doMigrate
                    // starts, the reason is internal-error, so this branch runs and the next
                    // update is forced to be full.
                    forceFullDownloadNextUpdate.set(true);
                }
            }
            // Detach runs on success and on failure, also after a failed attach, so the diff is
            // released and its file deleted.
            migrateWorker.doDetach(databaseFile);
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Each step runs only if the one before it succeeded. The returned reason names the first
     * failing step, or is internal-error when the run was already cancelled, or is success.
     */
    private String doMigrate(MigrateEvent event) {
        String failureReason;
        if (!isUnsubscribed()) {
            event.success = deletionProcess(event);

            if (event.success) {
                event.success = insertingProcess(event);
                if (event.success) {
                    event.success = migrateWorker.doMigrateForSequence(event);
                    failureReason = !event.success ? "failed-to-update-sqlite_sequence" : "success";
                } else {
                    failureReason = "failed-to-insert-records";
                }
            } else {
                failureReason = "failed-to-delete-records";
            }
        } else {
            event.success = false;
            failureReason = "internal-error";
        }
        return failureReason;
    }


    /**
     * Progress is sent before each table, so the first event reports 0 of n tables. Cancellation
     * is checked only after doDeletion returns, so the current table always finishes first. With
     * no user tables the pass succeeds at once.
     */
    private boolean deletionProcess(MigrateEvent event) {
        long time = Calendar.getInstance().getTimeInMillis();
        int allBasicDbEventsNumber = 3;
        // getAllTables() queries sqlite_master again on every call. The list is rebuilt each time
        // the loop checks its condition.
        for (int i = 0; i < getAllTables().size(); i++) {
            UpdateEvents.UpdateDownloadProgress myEvent = new UpdateEvents.UpdateDownloadProgress();
            // This is step 2 of allBasicDbEventsNumber (3); the incremental download sends step 1
            // and insertingProcess sends step 3.
            myEvent.downloadProgressEvent = new DownloadProgressEvent(i, getAllTables().size(), 2, allBasicDbEventsNumber);
            rxBus.send(myEvent);

            String tableName = getAllTables().get(i);
            // The failing table's name goes into event.error: for a table named topics the text is
            // error in deletionProcess:topics.
            if (!migrateWorker.doDeletion(event, tableName) || isUnsubscribed()) {
                event.error = "error in deletionProcess:" + tableName;
                return false;
            }
        }
        FMSLog.i("deletionProcess  time:" + (Calendar.getInstance().getTimeInMillis() - time));
        return true;
    }

    /**
     * Same loop as deletionProcess for the insertion step, which is reached only after every
     * table's deletion succeeded.
     */
    private boolean insertingProcess(MigrateEvent event) {
        long time = Calendar.getInstance().getTimeInMillis();
        int allBasicDbEventsNumber = 3;
        for (int i = 0; i < getAllTables().size(); i++) {
            UpdateEvents.UpdateDownloadProgress myEvent = new UpdateEvents.UpdateDownloadProgress();
            myEvent.downloadProgressEvent = new DownloadProgressEvent(i, getAllTables().size(), 3, allBasicDbEventsNumber);
            rxBus.send(myEvent);
            if (!migrateWorker.doInserting(event, getAllTables().get(i)) || isUnsubscribed()) {
                event.error = "error in insertingProcess:" + getAllTables().get(i);
                return false;
            }
        }
        FMSLog.i("insertingProcess  time:" + (Calendar.getInstance().getTimeInMillis() - time));
        return true;
    }


    /**
     * After unsubscribing, the background thread sees the cancellation at its next isUnsubscribed
     * check, which happens before doMigrate or between tables.
     */
    public void destroy() {
        if (subscriptionSafe != null && !subscriptionSafe.isUnsubscribed()) {
            subscriptionSafe.unsubscribe();
        }
    }

    /**
     * Leaves out sqlite_sequence, which has its own step in doMigrateForSequence, and
     * android_metadata.
     */
    private List<String> getAllTables() {
        List<String> tables = new ArrayList<>();
        String query = "SELECT name FROM sqlite_master WHERE type='table'";
        Cursor c = dbHelper.getDatabase().rawQuery(query, null);
        while (c.moveToNext()) {
            String tableName = c.getString(c.getColumnIndex("name"));
            if (!tableName.equals("sqlite_sequence") && !tableName.equals("android_metadata")) {
                tables.add(tableName);
            }
        }
        c.close();
        return tables;
    }


    /**
     * Shared result object: doAttach and the steps write success, a failing table pass writes
     * error, and the observer receives this same instance.
     */
    public static class MigrateEvent {
        public boolean success;
        public String error;
    }
}
