/*
 * Marks updateDataDone true, posts UpdateInitialDownloadComplete on the shared bus and finishes
 * inside start(), so the listener gets onTaskStarted and onTaskFinished in the same call.
 */
package com.syvirex.dmp.updates.task;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.utils.rxbus.UpdateEvents;

public class DMPInitialDownloadDoneTask extends DMPUpdateTask {

    public DMPInitialDownloadDoneTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse) {
        super(application, listener, updatesResponse);
    }

    @Override
    public void start() {
        super.start();
        // The check only skips the write when the flag is already true.
        if (!updateDataDone.get()) {
            updateDataDone.set(true);
        }
        rxBus.send(new UpdateEvents.UpdateInitialDownloadComplete());
        finish();
    }

    @Override
    public String getDescription() {
        return "DMPInitialDownloadDoneTask";
    }
}
