/*
 * Enqueues one-time WorkManager requests that run FlushEventsWorker. The WorkManager is looked up
 * once from the application context; if that lookup throws, the error is logged and every later
 * enqueue() does nothing.
 */
package com.soltefen.mobile.tasks;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

/**
 * WorkManagerEnqueuer enqueues the flush work using the WorkManager API. <br>
 * The request is tagged with 'WORK_TAG'.
 */
public class WorkManagerEnqueuer implements WorkEnqueuer {

    public static final String WORK_TAG = "GlassboxWorkTag";
    public static final Logger LOG = LogFactory.getLogger(WorkManagerEnqueuer.class);
    /**
     * Stays null when the lookup in the constructor fails; enqueue() checks it.
     */
    public WorkManager workManager;

    public WorkManagerEnqueuer(Context context) {
        try {
            workManager = WorkManager.getInstance(context.getApplicationContext());
        } catch (Throwable t) {
            LOG.log('s', "error initializing work manager", t);
        }
    }

    /**
     * This method enqueues the FlushEventsWorker
     */
    @Override
    public void enqueue() {
        // Each call adds a separate request tagged WORK_TAG; earlier requests with the same tag
        // are not replaced.
        if (workManager != null) {
            OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(FlushEventsWorker.class)
                    .addTag(WORK_TAG)
                    .build();
            workManager.enqueue(myWorkRequest);
        }
    }
}
