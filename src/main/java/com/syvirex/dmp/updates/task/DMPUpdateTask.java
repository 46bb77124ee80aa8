/*
 * Base class for one update step. The constructor looks up the shared helpers, bus, telemetry and
 * preferences, with the per-content ones keyed by updatesResponse.contentId. start(), finish() and
 * error() move the state from Waiting to Progress and then to Done or Error, and report each move
 * to the TaskListener. Subclasses call super.start() before their work and call finish() or
 * error() when it ends; overrides of those two must call super to reach the listener. Subclasses
 * supply getDescription().
 */
package com.syvirex.dmp.updates.task;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.data.pref.DMPLongPreference;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.model.DMPIncrementalMigration;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.utils.notification.DMPChangesNotifier;
import com.syvirex.dmp.utils.rxbus.RxBus;

public abstract class DMPUpdateTask {

    /**
     * A marker with no members, placed on ints that hold one of the four state constants below.
     */
    public @interface TaskState {
    }

    public static final int Waiting = 0;
    public static final int Progress = 1;
    public static final int Error = 2;
    public static final int Done = 3;

    @TaskState
    int state;

    DMPStorageHelper storageHelper;

    DMPIncrementalMigration incrementalMigration;

    DMPApplication application;

    TaskListener listener;

    DMPDatabaseHelper dbHelper;

    DMPTelemetry telemetry;

    RxBus rxBus;

    DMPChangesNotifier changesNotifier;

    DMPLongPreference lastUpdateDateLong;

    DMPIntPreference localAssetCategories;

    DMPBooleanPreference forceFullDownloadNextUpdate;

    DMPBooleanPreference updateDataDone;

    DMPIntPreference currentOperatingMode;

    DMPIntPreference newOperatingMode;

    String contentId;

    DMPUpdatesResponse updatesResponse;

    /**
     * Defaults to Thread.MAX_PRIORITY until setPriority changes it.
     */
    int threadPriority = Thread.MAX_PRIORITY;

    public DMPUpdateTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse) {
        // contentId is read first because the per-content instances below are keyed by it; a null
        // updatesResponse throws NullPointerException here.
        this.contentId = updatesResponse.contentId;
        storageHelper = DMPStorageHelper.getInstance();
        incrementalMigration = DMPIncrementalMigration.getInstanceForContentId(contentId);
        dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        telemetry = DMPTelemetry.getInstance();
        rxBus = RxBus.getInstance();
        changesNotifier = DMPChangesNotifier.getInstanceForContentId(contentId);
        lastUpdateDateLong = DMPDataModule.getInstance().provideLastUpdateDatePreferences();
        localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        this.application = application;

        // Stays Waiting until start() is called.
        state = Waiting;
        this.listener = listener;
        this.updatesResponse = updatesResponse;
    }

    public
    @TaskState
    int getState() {
        return state;
    }

    private void setState(@TaskState int state) {
        this.state = state;
    }

    public void setPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public void start() {
        setState(Progress);
        // The listener is not null-checked, so a null listener throws NullPointerException at
        // every state change.
        listener.onTaskStarted(this);
    }

    /**
     * No guard against repeated calls, so each call notifies the listener again.
     */
    public void error() {
        setState(Error);
        listener.onTaskFinishedWithError(this);
    }

    public void finish() {
        setState(Done);
        listener.onTaskFinished(this);
    }


    /**
     * Receives every state change of a task, with the task itself as the argument.
     */
    public interface TaskListener {
        void onTaskStarted(DMPUpdateTask task);

        void onTaskFinished(DMPUpdateTask task);

        void onTaskFinishedWithError(DMPUpdateTask task);
    }

    public abstract String getDescription();
}
