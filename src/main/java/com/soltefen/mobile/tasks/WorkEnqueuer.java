package com.soltefen.mobile.tasks;

/**
 * WorkEnqueuer provides a way to enqueue background work. <br>
 * Current implementation is {@link WorkManagerEnqueuer}, <br>
 * which uses the WorkManager API and is used for the flush task.
 * @see WorkManagerEnqueuer
 */
public interface WorkEnqueuer {

    /**
     * This method enqueues the work
     */
    void enqueue();
}
