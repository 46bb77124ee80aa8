/*
 * Builds an ordered list of update steps for downloaded content and runs them one at a time.
 * initUpdateQueue fills the list from a DMPUpdateState, and addToQueue skips a step whose type and
 * contentId are already queued. startNextStep starts the first step that has no task object yet,
 * or waits while a step reports Progress. Once every entry has a task that is no longer in
 * Progress, it ends the run as a success or a failure depending on any Error states. Tasks call
 * back through TaskListener, and both outcomes clear the list before QueueListener.onFinished is
 * called.
 */
package com.syvirex.dmp.updates;

import android.app.BackgroundServiceStartNotAllowedException;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.task.DMPAssetUpdateTask;
import com.syvirex.dmp.updates.task.DMPAssetZipDownloadTask;
import com.syvirex.dmp.updates.task.DMPChangesUpdateTask;
import com.syvirex.dmp.updates.task.DMPDatabaseUpdateTask;
import com.syvirex.dmp.updates.task.DMPIncrementalMigrationTask;
import com.syvirex.dmp.updates.task.DMPInitialDownloadDoneTask;
import com.syvirex.dmp.updates.task.DMPUpdateTask;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

import java.io.File;
import java.util.ArrayList;

public class DMPUpdateQueue implements DMPUpdateTask.TaskListener
{
    /**
     * Called once a run ends, after success and after error alike, and only after the list has
     * been cleared, so the listener may queue a new run at once.
     */
    public interface QueueListener
    {
        void onFinished();
    }

    /**
     * Annotation with no elements, used to tag an int local that holds one of the task type codes
     * below; it adds no check on the value.
     */
    public @interface TaskType {}
    /**
     * Task type codes. TaskDefinition switches on them to pick the task class and the log label.
     * addToQueue treats the type together with the contentId as the duplicate key. The run order
     * comes from insertion order in initUpdateQueue, not from these numbers.
     */
    public static final int liteDB = 0;
    public static final int fullDB = 1;
    public static final int dbIncrDownload = 2;
    public static final int dbIncrMigration = 3;
    public static final int assetZipDownload = 4;
    public static final int missedAssetDownload = 5;
    public static final int changesDbDownload = 6;
    public static final int changesDBUpdate = 7;
    public static final int initialDownloadDone = 8;

    /**
     * One queued step. It is an inner class so getTaskInstance can use the outer application
     * field. task stays null until startNextStep creates it, and both startNextStep and
     * logQueueState read null as "not started yet".
     */
    public class TaskDefinition
    {
        int type;
        DMPUpdatesResponse updatesResponse;
        DMPUpdateTask task;

        public TaskDefinition(int type, DMPUpdatesResponse updatesResponse)
        {
            this.type = type;
            this.updatesResponse = updatesResponse;
        }

        /**
         * Builds a new task object on every call, stores it in task and returns it, so a later
         * call replaces the earlier instance. A type outside the listed codes stores and returns
         * null.
         */
        public DMPUpdateTask getTaskInstance(DMPUpdateQueue queue)
        {
            switch (type) {
                case liteDB:
                    task = new DMPDatabaseUpdateTask(application, queue, updatesResponse, "lite", false);
                    break;
                case fullDB: {
                    task = new DMPDatabaseUpdateTask(application, queue, updatesResponse, "full", false);
                    break;
                }
                case dbIncrDownload: {
                    // Same choice as the FULL branch of initUpdateQueue: "lite" when the new
                    // operating mode is MINIMAL, otherwise "full". The trailing true sets this
                    // apart from the lite and full cases, which pass false.
                    String dbType = "full";
                    int newMode = DMPOperatingMode.operatingModeWithOrdinal(queue.newOperatingMode.get());
                    // operating mode 1 is the lite mode
                    if (newMode == DMPOperatingMode.MINIMAL)
                        dbType = "lite";
                    task = new DMPDatabaseUpdateTask(application, queue, updatesResponse, dbType, true);
                    break;
                }
                case dbIncrMigration:
                    task = new DMPIncrementalMigrationTask(application, queue, updatesResponse);
                    break;
                case assetZipDownload:
                    task = new DMPAssetZipDownloadTask(application, queue, updatesResponse);
                    break;
                case missedAssetDownload:
                    task = new DMPAssetUpdateTask(application, queue, updatesResponse);
                    break;
                case changesDbDownload:
                    // One task class serves both changes steps; true here is for the download and
                    // false below is for the update.
                    task = new DMPChangesUpdateTask(application, queue, updatesResponse, true);
                    break;
                case changesDBUpdate:
                    task = new DMPChangesUpdateTask(application, queue, updatesResponse, false);
                    break;
                case initialDownloadDone:
                    task = new DMPInitialDownloadDoneTask(application, queue, updatesResponse);
                    break;
                default:
                    task = null;
                    break;
            }

            return task;
        }

        /**
         * Labels used only for logging in addToQueue and logQueueState.
         */
        public String getDescription()
        {
            switch (type) {
                case liteDB:
                    return "Lite DB download";
                case fullDB:
                    return "Full DB download";
                case dbIncrDownload:
                    return "Incremental DB download";
                case dbIncrMigration:
                    return "Incremental DB migration";
                case assetZipDownload:
                    return "DMPAsset Zip download";
                case missedAssetDownload:
                    return "Missed assets download";
                case changesDbDownload:
                    return "Changes DB download";
                case changesDBUpdate:
                    return "Changes DB update";
                case initialDownloadDone:
                    return "Initial download done";
                default:
                    return "Not implemented value";
            }
        }
    }

    /**
     * The steps in run order. All reads and writes of the list go through synchronized methods
     * except logQueueState. It is emptied at the end of every run.
     */
    ArrayList<TaskDefinition> queue = new ArrayList<>();

    DMPApplication application;
    DMPStorageHelper storageHelper;
    QueueListener listener;

    /**
     * Preference handles that updateFinished reads and writes; newOperatingMode is also read when
     * choosing the lite or full database.
     */
    DMPBooleanPreference alertOnNextUpdateCompletion;
    DMPBooleanPreference updateDataDone;
    DMPIntPreference currentOperatingMode;
    DMPIntPreference newOperatingMode;
    DMPIntPreference localAssetCategories;

    /**
     * Fetches the application, the storage helper and the preference handles once, from their
     * shared instances, so every method uses the same objects.
     */
    public DMPUpdateQueue()
    {
        FMSLog.i("DMPUpdateQueue()");

        application = DMPApplication.getInstance();
        storageHelper = DMPStorageHelper.getInstance();
        alertOnNextUpdateCompletion = DMPDataModule.getInstance().provideAlertOnNextUpdateCompletion();
        updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
    }

    /**
     * Not synchronized. listener may stay null, and both finish methods check for that before
     * calling it.
     */
    public void setListener(QueueListener listener)
    {
        this.listener = listener;
    }


    private synchronized void clearQueue() {
        FMSLog.i("DMPUpdateQueue::clearQueue()");
        queue.clear();
    }

    /**
     * Adds steps to whatever is already queued without clearing it. The order is: asset zip (only
     * when assets is non-null), then the content-state steps, then missed assets, then the changes
     * update when the feature flag is on. Example: INCREMENTAL with assets and the flag on gives
     * assetZipDownload, dbIncrDownload, dbIncrMigration, missedAssetDownload, changesDBUpdate.
     */
    public synchronized void initUpdateQueue(final DMPUpdateState updateState) {
        FMSLog.i("DMPUpdateQueue::initUpdateQueue()");

        DMPUpdatesResponse updatesResponse = updateState.updatesResponse.response;
        if(updatesResponse.assets != null)
            addToQueue(new TaskDefinition(assetZipDownload, updatesResponse));

        switch (updateState.updateContentState) {
            case INCREMENTAL:
                addToQueue(new TaskDefinition(dbIncrDownload, updatesResponse));
                addToQueue(new TaskDefinition(dbIncrMigration, updatesResponse));
                break;
            case FULL:
                String contentId = updatesResponse.contentId;
                DMPDatabaseHelper helper = DMPDatabaseHelper.getInstanceForContentId(contentId);
                // A database download step is queued only when the helper reports that this
                // version needs a new download; otherwise the FULL case queues no database step.
                if (helper.isNewDbNeedDownload(updatesResponse.version)) {
                    @TaskType int type = fullDB;
                    int newMode = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
                    // operating mode 1 is the lite mode
                    if (newMode == DMPOperatingMode.MINIMAL) {
                        type = liteDB;
                    }
                    addToQueue(new TaskDefinition(type, updatesResponse));
                }
                /* Check if changes db exists and download it */
                if(DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_changes_database)) {
                    // The changes database is queued for download only when topic_changes.db is
                    // missing from the content's database folder, so an existing file skips this
                    // step.
                    File changesDB = new File(storageHelper.getDatabaseFolderForContentId(contentId), "topic_changes.db");
                    if(!changesDB.exists())
                        addToQueue(new TaskDefinition(changesDbDownload, updatesResponse));
                }
                break;
            case NONE:
                // Even with no content update, the migration step still runs.
                addToQueue(new TaskDefinition(dbIncrMigration, updatesResponse));
                break;
        }
        addToQueue(new TaskDefinition(missedAssetDownload, updatesResponse));

        if(DMPApplication.getInstance().getResources().getBoolean(R.bool.dmp_supports_changes_database))
            addToQueue(new TaskDefinition(changesDBUpdate, updatesResponse));
    }

    /**
     * Removes the first queued initialDownloadDone entry of any contentId, then appends a new one.
     * The new entry therefore lands behind every step queued so far, instead of being dropped as a
     * duplicate by addToQueue.
     */
    public synchronized void addInitialDownloadDoneTask(final DMPUpdateState updateState) {
        FMSLog.i("DMPUpdateQueue::addInitialDownloadDoneTask()");

        TaskDefinition initialDownload = null;
        for (TaskDefinition task : queue) {
            if(task.type == initialDownloadDone) {
                initialDownload = task;
                break;
            }
        }
        if(initialDownload != null)
            queue.remove(initialDownload);
        addToQueue(new TaskDefinition(initialDownloadDone, updateState.updatesResponse.response));

    }

    /**
     * Duplicate key is type plus contentId. The first entry keeps its place and any later match is
     * ignored. Example: assetZipDownload for "a" added twice keeps one entry, while for "a" and
     * "b" both are kept.
     */
    private synchronized void addToQueue(TaskDefinition task) {

        FMSLog.i("DMPUpdateQueue::addToQueue(" + task.getDescription() + ", " + task.updatesResponse.contentId + ")");

        /* Can't add same task twice */
        for (TaskDefinition aTask: queue) {
            if(aTask.type == task.type) {
                if(aTask.updatesResponse.contentId.equals(task.updatesResponse.contentId)) {
                    FMSLog.i("  ignoring duplicate task");
                    return;
                }
            }
        }
        queue.add(task);
    }

    /**
     * Walks the list in order and acts on the first entry needing work: it starts a step with no
     * task and returns, or returns while a task is in Progress. Only entries whose task has left
     * Progress are passed over and counted. It runs again from onTaskFinished after each step
     * completes.
     */
    public synchronized void startNextStep() {
        FMSLog.i("DMPUpdateQueue::startNextStep()");

        int errors = 0;
        for (TaskDefinition task : queue) {
            if(task.task == null) {
                try {
                    task.getTaskInstance(this).start();
                } catch (BackgroundServiceStartNotAllowedException e) {
                    FMSLog.e("Trying to startNextStep while in background.", e);
                    // getTaskInstance has already stored the new task, so it is set back to null
                    // here. The next call then starts this same step again instead of treating a
                    // never-started task as done.
                    task.task = null;
                    return;
                }
                return;
            } else if(task.task.getState() == DMPUpdateTask.Progress) // task still running
                return;

            // Any state other than Progress or Error counts as a success here.
            int lastState = task.task.getState();
            // state 2 means the task finished with an error
            if(lastState == DMPUpdateTask.Error) {
                errors++;
            }
        }

        // Reached only when every entry was started and none is in Progress. An empty list gives
        // errors 0 and ends as success. Example: three finished steps with one Error end through
        // updateFinishedWithError.
        if(errors == 0)
            updateFinished();
        else
            updateFinishedWithError();
    }

    @Override
    public void onTaskStarted(DMPUpdateTask task)
    {

    }

    @Override
    public void onTaskFinished(DMPUpdateTask task)
    {
        // startNextStep runs later through the application's runnable queue, not inside the task's
        // callback.
        Runnable event = () -> startNextStep();
        application.queueRunnable(event);
    }

    @Override
    public void onTaskFinishedWithError(DMPUpdateTask task)
    {
        // One failing task ends the whole run at once. The remaining steps are dropped when the
        // list is cleared, and this runs directly on the callback's thread.
        updateFinishedWithError();
    }

    /**
     * Leaves the preferences untouched, unlike updateFinished, then clears the list and notifies
     * the listener.
     */
    public void updateFinishedWithError() {
        FMSLog.i("DMPUpdateQueue::updateFinishedWithError()");
        stopAllUpdates();

        if(listener != null) {
            FMSLog.i("  calling onFinished");
            listener.onFinished();
        }
    }

    public void updateFinished() {

        FMSLog.i("DMPUpdateQueue::updateFinished()");

        // Marks that update data has been fully applied once; later runs leave it true.
        if(!updateDataDone.get()) {
            updateDataDone.set(true);
        }

        int operatingModeInt = DMPOperatingMode.operatingModeWithOrdinal(newOperatingMode.get());
        // The requested operating mode becomes the current one only on a successful run.
        currentOperatingMode.set(operatingModeInt);

        // The flag is cleared only when an alert is actually posted: a foreground activity exists
        // and the mode is not MINIMAL. Otherwise it stays set for a later completion. It is
        // cleared before posting to the UI thread.
        if (alertOnNextUpdateCompletion.get()) {
            FMSActivity activity = FMSActivity.foregroundActivity();
            // no alert in lite mode (1)
            if (activity != null && operatingModeInt != DMPOperatingMode.MINIMAL) {
                alertOnNextUpdateCompletion.set(false);

                activity.runOnUiThread(() -> {
                    int titleId;
                    int messageId;

                    // operating mode 3 is the full install
                    if (operatingModeInt == DMPOperatingMode.COMPLETE) {
                        titleId = R.string.alert_full_install_complete_title;
                        messageId = R.string.alert_full_install_complete_message;
                    } else {
                        titleId = R.string.alert_partial_install_complete_title;
                        messageId = R.string.alert_partial_install_complete_message;
                    }

                    FMSAlertController controller = new FMSAlertController(
                            activity, titleId, messageId,
                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                    controller.addAction(new FMSAlertAction(
                            R.string.fms_ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            null));

                    controller.show();
                });
            }
        }

        // Clearing happens after the alert is posted and before onFinished, so the listener sees
        // an empty list.
        stopAllUpdates();
        if(listener != null) {
            FMSLog.i("  calling onFinished");
            listener.onFinished();
        }
    }

    /**
     * Logs each step as "not started" or by its raw int state; it is called from stopAllUpdates
     * just before the list is cleared.
     */
    public void logQueueState() {
        for (TaskDefinition task : queue) {
            if(task.task == null) {
                FMSLog.i(task.getDescription() + ": was not started");
                continue;
            }

            FMSLog.i(task.getDescription() + ": " + task.task.getState());
        }
    }

    /**
     * Logs the final states and then empties the list; it makes no call on the task objects
     * themselves.
     */
    public synchronized void stopAllUpdates() {
        logQueueState();

        FMSLog.i("DMPUpdateQueue::stopAllUpdates()");
        clearQueue();
    }
}
