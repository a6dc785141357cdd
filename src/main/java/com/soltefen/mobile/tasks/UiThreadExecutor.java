/*
 * Runs UiAction callbacks on the main thread through a Handler bound to the main Looper, or inline
 * when the caller is already on the main thread. Off the main thread, each call builds a fresh
 * UiActionRunner with its own one-count AbortableLatch; when the caller waits, the runner counts
 * the latch down once the action reports completion, and the caller turns a timeout into onTimeout
 * and a recorded failure into UiExecutionException. cancel() aborts the current latch and sets a
 * flag that makes later off-main calls throw RecordingInterruptedException until execute() clears
 * it.
 */
package com.soltefen.mobile.tasks;

import android.os.Handler;
import android.os.Looper;

import com.soltefen.mobile.errors.RecordingInterruptedException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.session.MemoryMonitor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UiThreadExecutor implements UiExecutor {
    public static final int NO_TIMEOUT = -1;
    public static final int NO_DELAY = 0;

    public static final Logger LOG = LogFactory.getLogger(UiThreadExecutor.class);

    public final UiActionRunner uiRunnable;
    public final ThreadChecker threadChecker;
    public final Handler handler;
    public final MemoryMonitor config;
    /**
     * volatile because cancel() and execute() write it without taking lock, while executeInternal
     * reads it under lock.
     */
    public volatile boolean aborted;
    /**
     * Latch of the latest off-main call; cancel() reads it without taking lock.
     */
    public AbortableLatch blockingLatch;
    /**
     * Held across posting and, when the caller waits, across the wait as well, so a second
     * off-main caller cannot start until the first caller's wait has ended.
     */
    public final Object lock = new Object();
    public final LatchFactory latchFactory;

    public UiThreadExecutor(MemoryMonitor config) {
        this(new MainThreadChecker(), config, new Handler(Looper.getMainLooper()), new LatchFactory());
    }

    public UiThreadExecutor(ThreadChecker threadChecker, MemoryMonitor config, Handler handler, LatchFactory factory){
        this.uiRunnable = new UiActionRunner();
        this.threadChecker = threadChecker;
        this.config = config;
        this.handler = handler;
        this.latchFactory = factory;
    }

    /**
     * Posts without waiting; an abort is logged instead of thrown, so callers of this variant
     * never see RecordingInterruptedException.
     */
    @Override
    public void execute(UiAction action) {
        try {
            executeInternal(action, false, NO_TIMEOUT);
        } catch (RecordingInterruptedException e) {
            LOG.log('e', "UI execution aborted", e);
        }
    }

    /**
     * timeout is in milliseconds.
     */
    @Override
    public void executeWithTimeout(UiAction action, long timeout) throws RecordingInterruptedException {
        executeInternal(action, true, timeout);
    }

    public final void executeInternal(UiAction action, boolean wait, long timeout) throws RecordingInterruptedException {
        if (threadChecker.isMainThread()) {
            // already on the UI thread, run the action directly
            LOG.log('d', "Already running on UIThread");
            // Runs inline with a null completion, so no latch is used and the timeout is ignored;
            // an exception from the action reaches the caller unchanged.
            runDirectly(action);
        } else {
            synchronized (lock) {
                // Once cancel() has run, every later off-main call fails here until execute()
                // clears the flag.
                if (aborted) {
                    throw new RecordingInterruptedException();
                }

                // A fresh latch per call keeps an earlier call's abort or countdown from affecting
                // this one; storing it in the field lets cancel() reach it.
                blockingLatch = latchFactory.createLatch(1);

                UiActionRunner runner = new UiActionRunner();
                runner.latch = blockingLatch;
                runner.setAction(action);
                // Only a waiting call has the runner count down; for calls that do not wait,
                // nobody awaits the latch.
                runner.setSignalled(wait);
                runner.failed.set(false); // a failure of an action no one waits for anymore is not this one's

                // The main thread runs the runner without taking lock, so it can finish the action
                // while this thread waits under lock.
                handler.post(runner);

                if (wait) {
                    String threadName = Thread.currentThread().getName();
                    try {
                        LOG.log('d', "Thread %s is about to wait for UIThread execution completion using lock %d", threadName, blockingLatch.hashCode());
                        // await returns false if the timeout passes first; onTimeout then runs on
                        // this waiting thread, while the posted action may still run later on the
                        // main thread.
                        if (!blockingLatch.await(timeout, TimeUnit.MILLISECONDS)) {
                            action.onTimeout();
                        }
                        LOG.log('d', "Thread %s after ui thread execution action", threadName);
                    } catch (RecordingInterruptedException e) {
                        // Thrown by AbortableLatch after cancel() and passed on so the caller
                        // stops.
                        LOG.log('e', "Thread %s aborted by sdk.", e, threadName);
                        throw e;
                    } catch (InterruptedException e) {
                        LOG.log('e', "Thread %s timeout when waiting for ui execution", e, threadName);
                        // An interrupted wait is reported through the same failure path as an
                        // action that threw.
                        runner.failed.set(true);
                    }

                    // getAndSet(false) reads and resets the flag in one step; the flag is set by
                    // the runner on the main thread or by the interrupt catch above.
                    if (runner.failed.getAndSet(false)) {
                        LOG.log('e', "Failed executing action %s on ui thread.", action);
                        throw new UiExecutionException();
                    }
                }
            }
        }
    }

    @Override
    public void cancel() {
        // Reads the field once, so the null check and abort() act on the same latch even if
        // executeInternal replaces it meanwhile.
        AbortableLatch latch = blockingLatch;
        if (latch != null) {
            // Wakes a waiter in executeInternal with RecordingInterruptedException; a latch
            // already at zero is left as is.
            latch.abort();
        }
        aborted = true;
    }

    @Override
    public void executeBlocking(UiAction action) throws RecordingInterruptedException {
        executeInternal(action, true, NO_DELAY);
    }

    public final void runDirectly(UiAction action) {
        action.run(null);
    }

    @Override
    public void execute() {
        // clears the aborted state set by cancel()
        this.aborted = false;
    }

    public interface Completion {
        void onComplete();
    }

    /**
     * Main-thread side of one posted call: runs the action with itself as Completion and, when the
     * action throws, records the failure and completes on its behalf so a waiter is not left until
     * timeout.
     */
    public class UiActionRunner implements Runnable, Completion {
        public UiAction action;
        public volatile boolean signalled;
        public AtomicBoolean failed = new AtomicBoolean(false);
        public AbortableLatch latch;

        @Override
        public void onComplete() {
            // Counting down a latch at zero has no effect, so the second onComplete that follows a
            // throwing BaseUiAction (its finally, then the catch in run) does no harm.
            if (signalled && latch != null) {
                latch.countDown();
            }
            // Clearing the action makes any later run() of this runner return at once.
            action = null;
        }

        public void setAction(UiAction newAction) {
            if (newAction == null) {
                throw new IllegalArgumentException("UIAction must not be null!");
            }
            action = newAction;
        }

        public final void setSignalled(boolean value) {
            this.signalled = value;
        }

        @Override
        public void run() {
            if (action == null) {
                return; // a stale post: an earlier post of this runner already ran the action (its caller had timed out)
            }
            getLog().log('d', "On UI thread about to execute action");
            try {
                // The action gets this runner and must call onComplete, itself or through
                // BaseUiAction, or a waiting caller wakes only on timeout.
                action.run(this);
            } catch (Exception e) {
                getLog().log('e', "Exception while performing action on ui thread", e);
                failed.set(true);
                onComplete();
            } catch (OutOfMemoryError error) {
                getConfig(UiThreadExecutor.this).onOutOfMemory(error);
                onComplete();
            }
        }
    }

    /**
     * Wraps a plain execute() body so completion is signalled on every exit and a RuntimeException
     * marks the runner failed before it propagates; onTimeout does nothing unless overridden.
     */
    public static abstract class BaseUiAction implements UiAction {

        @Override
        public void onTimeout() {

        }

        @Override
        public void run(Completion completion) {
            try {
                execute();
            } catch (RuntimeException e) {
                // Only a UiActionRunner carries the failed flag; on the direct path completion is
                // null and the exception simply propagates.
                if (completion instanceof UiActionRunner) {
                    ((UiActionRunner) completion).failed.set(true);
                }
                throw e;
            } finally {
                if (completion != null) {
                    completion.onComplete();
                }
            }
        }

        public abstract void execute();
    }

    public static MemoryMonitor getConfig(UiThreadExecutor uiThreadExecutor) {
        return uiThreadExecutor.config;
    }

    public static AbortableLatch getBlockingLatch(UiThreadExecutor uiThreadExecutor) {
        return uiThreadExecutor.blockingLatch;
    }

    public static Logger getLog() {
        return LOG;
    }
}
