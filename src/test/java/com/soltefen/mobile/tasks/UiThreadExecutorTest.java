package com.soltefen.mobile.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
}
