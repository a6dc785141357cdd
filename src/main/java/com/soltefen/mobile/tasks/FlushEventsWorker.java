package com.soltefen.mobile.tasks;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.soltefen.mobile.Glassbox;

/**
 * FlushEventsWorker extends the Worker class, and is responsible for running the flush task
 */
public class FlushEventsWorker extends Worker {

    public FlushEventsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Result.failure() marks this request finished unsuccessfully, and WorkManager retries only on
     * Result.retry(), so a failed flush is not run again by this request.
     */
    @NonNull
    @Override
    public Result doWork() {
        // calls flush and returns success or failure depending on the result
        if (Glassbox.flushEventsSync(null))
            return Result.success();
        return Result.failure();
    }

}
