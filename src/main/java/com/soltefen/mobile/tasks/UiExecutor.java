/*
 * Contract for running UiAction callbacks on the main thread, either without waiting or with the
 * caller waiting, plus cancel() to abort waits.
 */
package com.soltefen.mobile.tasks;

import com.soltefen.mobile.errors.RecordingInterruptedException;

public interface UiExecutor {

    interface UiAction {
        void onTimeout();
        /**
         * completion is null when the action runs directly on the main thread; otherwise the
         * action must call onComplete to release a waiting caller.
         */
        void run(UiThreadExecutor.Completion completion);
    }

    interface ThreadChecker {
        boolean isMainThread();
    }

    void execute();

    void execute(UiAction uiAction);
    void executeBlocking(UiAction action) throws RecordingInterruptedException;
    void executeWithTimeout(UiAction action, long timeout) throws RecordingInterruptedException;

    void cancel();
}
