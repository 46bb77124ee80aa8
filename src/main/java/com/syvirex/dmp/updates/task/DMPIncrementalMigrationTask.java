/*
 * Applies a file named "incremental" from the content's database folder through the per-content
 * DMPIncrementalMigration, or finishes at once when that file does not exist. The migration
 * reports back through a Subscriber: each MigrateEvent either stamps lastUpdateDateLong and
 * finishes the task, or errors it. An Rx error also fails the task.
 */
package com.syvirex.dmp.updates.task;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.model.DMPIncrementalMigration;

import java.io.File;
import java.util.Calendar;

import rx.Subscriber;

public class DMPIncrementalMigrationTask extends DMPUpdateTask {

    File incremental;

    public DMPIncrementalMigrationTask(DMPApplication application, TaskListener listener, DMPUpdatesResponse updatesResponse) {
        super(application, listener, updatesResponse);

        // The path is fixed at construction; whether the file exists is checked only when start()
        // runs.
        incremental = new File(storageHelper.getDatabaseFolderForContentId(contentId), "incremental");
    }

    @Override
    public void start() {
        super.start();
        if (incremental.exists()) {
            startIncrementalMigration(incremental);
        } else {
            finish();
        }
    }

    private void startIncrementalMigration(File incremental) {
        incrementalMigration.startMigrate(incremental, new Subscriber<DMPIncrementalMigration.MigrateEvent>() {
            @Override
            public void onCompleted() {
                //nothing
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                error();
            }

            @Override
            public void onNext(DMPIncrementalMigration.MigrateEvent event) {
                if (event.success) {
                    // Stores the current wall-clock time in milliseconds before finish() notifies
                    // the listener.
                    lastUpdateDateLong.set(Calendar.getInstance().getTimeInMillis());
                    finish();
                } else {
                    error();
                }
            }
        });
    }

    @Override
    public String getDescription() {
        return "DMPIncrementalMigrationTask";
    }
}
