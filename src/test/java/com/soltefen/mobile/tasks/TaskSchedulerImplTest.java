package com.soltefen.mobile.tasks;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The SDK's background tasks, one at a time per type. */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerImplTest {

    @Test
    public void taskWaitingForACancelledOneOfItsTypeStillRuns() throws Exception {
        TaskSchedulerImpl scheduler = new TaskSchedulerImpl();
        CountDownLatch ran = new CountDownLatch(1);
        scheduler.scheduleTask(() -> { }, TaskScheduler.TaskType.Activity, false, 10_000L);
        scheduler.scheduleTask(ran::countDown, TaskScheduler.TaskType.Activity); // waits for the one before
        Thread.sleep(200);
        scheduler.cancelTask(TaskScheduler.TaskType.Activity);
        assertTrue(ran.await(2, TimeUnit.SECONDS));
    }
}
