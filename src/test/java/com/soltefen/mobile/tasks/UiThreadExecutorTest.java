package com.soltefen.mobile.tasks;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** UI work the SDK's threads wait for (screenshots, view lookups) on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class UiThreadExecutorTest {

    @Test
    public void actionFailingAfterItsCallerStoppedWaitingDoesNotFailTheNextOne() throws Exception {
        UiThreadExecutor executor = new UiThreadExecutor(null);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // the main thread is busy: the caller stops waiting, the action fails later
            worker.submit(() -> {
                executor.executeWithTimeout(new UiThreadExecutor.BaseUiAction() {
                    public void execute() {
                        throw new IllegalStateException("view gone");
                    }
                }, 50);
                return null;
            }).get();
            shadowOf(Looper.getMainLooper()).idle();
            Future<?> next = worker.submit(() -> {
                executor.executeWithTimeout(new UiThreadExecutor.BaseUiAction() {
                    public void execute() {
                    }
                }, 5000);
                return null;
            });
            while (!next.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            next.get(); // no UiExecutionException
        } finally {
            worker.shutdown();
        }
    }

    @Test
    public void stalePostOfAnActionThatTimedOutDoesNotFailTheNextOne() throws Exception {
        // the caller's wait lets the main thread run what is queued, unless the main thread is busy
        AtomicBoolean mainBusy = new AtomicBoolean(true);
        UiThreadExecutor executor = new UiThreadExecutor(() -> false, null, new Handler(Looper.getMainLooper()), new LatchFactory() {
            public AbortableLatch createLatch(int count) {
                return new AbortableLatch(count) {
                    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
                        if (!mainBusy.get()) {
                            shadowOf(Looper.getMainLooper()).idle();
                        }
                        return super.await(0, unit);
                    }
                };
            }
        });
        executor.executeWithTimeout(new UiThreadExecutor.BaseUiAction() {
            public void execute() {
            }
        }, 50); // times out, its post stays queued
        mainBusy.set(false);
        AtomicBoolean ran = new AtomicBoolean();
        executor.executeWithTimeout(new UiThreadExecutor.BaseUiAction() {
            public void execute() {
                ran.set(true);
            }
        }, 50); // no UiExecutionException
        assertTrue(ran.get());
    }

    @Test
    public void actionsPostedBeforeTheMainThreadRunsAllRun() throws Exception {
        UiThreadExecutor executor = new UiThreadExecutor(null);
        AtomicInteger ran = new AtomicInteger();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            worker.submit(() -> {
                for (int i = 0; i < 2; i++) {
                    executor.execute(new UiThreadExecutor.BaseUiAction() {
                        public void execute() {
                            ran.incrementAndGet();
                        }
                    });
                }
            }).get();
        } finally {
            worker.shutdown();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.get());
    }
}
