/*
 * Extends CountDownLatch with an abort: abort() marks the latch aborted and counts it down to
 * zero, releasing every waiter, and both await methods then throw RecordingInterruptedException
 * instead of returning.
 */
package com.soltefen.mobile.tasks;

import com.soltefen.mobile.errors.RecordingInterruptedException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AbortableLatch extends CountDownLatch {

    /**
     * volatile because abort() and the await methods usually run on different threads.
     */
    public volatile boolean aborted = false;

    public AbortableLatch(int count) {
        super(count);
    }

    public void abort() {
        // A latch already at zero is never marked aborted, so its waiters return normally.
        if (getCount() != 0) {
            // Set before counting down, so a waiter woken by the countdown already sees it.
            aborted = true;
            while (getCount() > 0) {
                countDown();
            }
        }
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        if (aborted) {
            throw new RecordingInterruptedException();
        }
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        // True if the count reached zero and false on timeout; the abort check runs after either
        // outcome.
        boolean zeroOrLess = super.await(timeout, unit);
        if (aborted) {
            throw new RecordingInterruptedException();
        }
        return zeroOrLess;
    }
}
