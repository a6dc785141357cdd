/*
 * Runs scheduled work on one ScheduledThreadPoolExecutor and keeps three registries of futures:
 * one single-shot future per TaskType, one repeating-task wrapper per TaskType, and a list of
 * futures per BoundedTaskGroup. Before scheduling, each method checks its registry for a not-done
 * future under the same key and throws TaskSchedulingException if one exists, so callers either
 * pass cancel or wait for the earlier task. Lifecycle callbacks drive bulk actions: onStart and
 * onStop cancel tasks, with onStop sparing critical types, while onObjectCreated suspends and
 * onObjectDestroyed reschedules repeating tasks whose type does not run in background.
 */
package com.soltefen.mobile.tasks;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.util.LocaleUtils;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskSchedulerImpl implements TaskScheduler, LifecycleListeners.SnapshotListener,
    LifecycleListeners.ObjectLifecycleListener, Closeable {
    public static final Logger LOG = LogFactory.getLogger(TaskSchedulerImpl.class);

    /**
     * Core thread count of the default executor, also set as maximum pool size on any executor
     * passed in.
     */
    public static final int POOL_SIZE = 3;
    /**
     * Sentinel meaning wait without limit; any other timeout is read as seconds by waitForTask and
     * awaitTasks.
     */
    public static final long NO_TIMEOUT = -1;

    /**
     * Synchronized because the runnable built by the two-argument scheduleTask reads it from a
     * pool thread, and waitForTask removes entries on whichever thread waits.
     */
    public final Map<TaskType, ScheduledFuture<?>> singleTasks;
    /**
     * Only the synchronized methods scheduleBounded and cancelBoundedTasks touch this map, so the
     * instance lock guards it.
     */
    public final Map<BoundedTaskGroup, List<ScheduledFuture<?>>> boundedTasks;
    public final ScheduledExecutorService executor;
    /**
     * Keeps each repeating type's task and timings so resumeTask can schedule the same work again.
     */
    public final Map<TaskType, ScheduledTaskWrapper> repeatingTasks;

    public TaskSchedulerImpl() {
        this(new ScheduledThreadPoolExecutor(POOL_SIZE, new TaskThreadFactory()));
    }

    public TaskSchedulerImpl(ScheduledThreadPoolExecutor executor) {
        executor.setMaximumPoolSize(POOL_SIZE);
        this.executor = executor;

        singleTasks = Collections.synchronizedMap(new EnumMap<TaskType, ScheduledFuture<?>>(TaskType.class));
        boundedTasks = new EnumMap<>(BoundedTaskGroup.class);
        repeatingTasks = new EnumMap<>(TaskType.class);
    }

    public static Map<TaskType, ScheduledFuture<?>> getSingleTasks(TaskSchedulerImpl scheduler) {
        return scheduler.singleTasks;
    }

    public static void waitForTask(TaskSchedulerImpl scheduler, TaskType type, Future future, long timeout) {
        scheduler.waitForTask(type, future, timeout);
    }

    @Override
    public synchronized void scheduleBounded(Runnable task, BoundedTaskGroup group, long delay, TimeUnit units)
        throws TaskSchedulingException{

        // A missing list is created here but stored only by the put at the end, so a call that
        // throws adds no entry.
        List<ScheduledFuture<?>> futures = boundedTasks.get(group);

        if (futures == null){
            futures = new ArrayList<>(group.maxTasks);
        }

        // Prunes done, cancelled or failed futures first, so the cap counts only unfinished tasks:
        // with Payload's cap of 20, a list of 20 holding 3 done futures shrinks to 17 and the new
        // task is accepted.
        Iterator<ScheduledFuture<?>> iterator = futures.iterator();
        while (iterator.hasNext()) {
            ScheduledFuture<?> next = iterator.next();
            if (next.isDone()) {
                iterator.remove();
            }
        }

        // Equality is enough because each call adds at most one future and rejects at the cap, so
        // the list never exceeds maxTasks.
        if (futures.size() == group.maxTasks){
           throw new TaskSchedulingException(group);
        }

        futures.add(executor.schedule(task, delay, units));

        boundedTasks.put(group, futures);
    }

    @Override
    public void scheduleTask(final Runnable task, final TaskType type) {
        // Runs at once on a pool thread; this wrapper is not put into singleTasks, so
        // checkSingleTask, cancelTask and isTaskRunning never see it.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // wait for the previous task of this type to complete before running the new task
                Future previousTask = getSingleTasks(TaskSchedulerImpl.this).get(type);
                // Blocks this pool thread without limit until the registered task of the same type
                // ends; waitForTask then removes that type's entry even if the task failed.
                if ((previousTask != null) && (!previousTask.isDone())){
                    waitForTask(TaskSchedulerImpl.this, type, previousTask, NO_TIMEOUT);
                }

                // Run the provided task
                task.run();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }


    @Override
    public void scheduleRepeating(Runnable task, TaskType type, long initialDelay, long frequency)
        throws TaskSchedulingException{
        scheduleRepeating(task, type, initialDelay, frequency, false);
    }

    @Override
    public void scheduleRepeating(Runnable task, TaskType type, long initialDelay, long frequency, boolean cancel)
            throws TaskSchedulingException{
        // Unlike cancelTask, this cancel passes true and so can interrupt a run in progress;
        // removing the entry lets checkRepeatingTask pass.
        if (cancel){
            ScheduledTaskWrapper wrapper = repeatingTasks.remove(type);
            if (wrapper != null) {
                ScheduledTaskWrapper.getFuture(wrapper).cancel(true);
            }
        }

        // Throws if a not-done repeating future is still registered for this type.
        checkRepeatingTask(type);

        // With fixed delay, each run starts frequency milliseconds after the previous one ends;
        // initialDelay is also in milliseconds.
        ScheduledFuture<?> future =
                executor.scheduleWithFixedDelay(task, initialDelay, frequency, TimeUnit.MILLISECONDS);
        // Keeps the task and timings so resumeTask can reschedule the same work after a suspend.
        repeatingTasks.put(type, new ScheduledTaskWrapper(task, future, initialDelay, frequency));
    }

    @Override
    public void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay) throws TaskSchedulingException {
        // Defaults to no blocking, a delay in milliseconds and no timeout.
        scheduleTask(task, type, cancel, delay, false, TimeUnit.MILLISECONDS, NO_TIMEOUT);
    }

    @Override
    public void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay, boolean block) throws TaskSchedulingException {
        scheduleTask(task, type, cancel, delay, block, TimeUnit.MILLISECONDS);
    }

    @Override
    public void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay, boolean block, TimeUnit unit) throws TaskSchedulingException {
        scheduleTask(task, type, cancel, delay, block, unit, NO_TIMEOUT);
    }

    @Override
    public void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay, boolean block, TimeUnit unit, long timeout) throws TaskSchedulingException {
        // cancelTask removes the entry, so the check below passes even while the old task keeps
        // running, since cancel(false) does not interrupt it.
        if (cancel){
            cancelTask(type);
        }

        // Throws if an earlier single task of this type is pending or running; a done one is just
        // dropped.
        checkSingleTask(type);

        ScheduledFuture<?> future = executor.schedule(task, delay, unit);
        singleTasks.put(type, future);

        // Waits in seconds whatever unit scheduled the delay, and clears the type's entry
        // afterwards.
        if (block){
            waitForTask(type, future, timeout);
        }
    }

    /**
     * With stopCritical false only Service, the only critical type, is kept; bounded tasks are
     * cancelled in both cases.
     */
    public void stopTasks(boolean stopCritical) {
        for (TaskType taskType : TaskType.values()) {
            if (!taskType.critical || stopCritical) {
                cancelTask(taskType);
            } else {
                LOG.log('d', "ignoring task %s as it's critical to the sdk operation", taskType);
            }
        }
        cancelBoundedTasks();
    }

    public void cancelTasks(TaskType... types) {
        for (TaskType type : types) {
            cancelTask(type);
        }
    }


    /**
     * Waits for each type's registered single task in turn, with the timeout applied per task in
     * seconds; the catch sits outside the loop, so the first failure, timeout or cancellation ends
     * the wait for all remaining types, and unlike waitForTask this leaves the entries in
     * singleTasks.
     */
    @Override
    public void awaitTasks(long timeout, TaskType... types) {
        try {
            for (TaskType type : types) {
                Future future = singleTasks.get(type);
                if (future != null) {
                    if (timeout != NO_TIMEOUT) {
                        future.get(timeout, TimeUnit.SECONDS);
                    } else {
                        future.get();
                    }
                }
            }

        } catch (InterruptedException | ExecutionException | TimeoutException | CancellationException e) {
            LOG.log('e', "Exception when waiting for task to complete", e);
        }
    }

    /**
     * Clears both the single and the repeating slot of the type; a cancelled repeating wrapper is
     * also removed, so resumeTask cannot bring it back.
     */
    @Override
    public void cancelTask(TaskType type) {
        // check if we have a Task of the same type already running
        ScheduledFuture<?> future = singleTasks.get(type);
        if (future != null) {
            if (!future.isDone()) {
                LOG.log('d', "Removing running task %s", type);
                // do not cancel running tasks
                future.cancel(false);
            }

            singleTasks.remove(type);
        }

        // check if we have a repeatable Task of the same type already running
        ScheduledTaskWrapper wrapper = repeatingTasks.get(type);
        if (wrapper != null) {

            LOG.log('d', "Removing repeatable task %s", type);
            wrapper.cancel();
            repeatingTasks.remove(type);
        }
    }

    /**
     * Any single entry counts, even one whose future is done, because entries go only through
     * cancelTask, waitForTask or the next scheduling check; a repeating entry counts until its
     * wrapper is cancelled, so a suspended one reports false.
     */
    public boolean isTaskRunning(TaskType type) {
        if (singleTasks.containsKey(type)) {
            return true;
        } else {
            ScheduledTaskWrapper wrapper = repeatingTasks.get(type);
            if (wrapper != null) {
                return !wrapper.isCancelled();
            }
        }

        return false;
    }

    /**
     * Blocks the caller; timeout is in seconds, and NO_TIMEOUT waits without limit.
     */
    public final void waitForTask(TaskType type, Future<?> future, long timeout){

        try {
            if (timeout != NO_TIMEOUT) {
                future.get(timeout, TimeUnit.SECONDS);
            } else {
                future.get();
            }

        } catch (InterruptedException | ExecutionException | TimeoutException | CancellationException e) {
            LOG.log('s', "Wait for task %s to complete failed due to exception", e, type.name());
        } finally {
            // whatever had happened we need to remove the task from list of running tasks
            singleTasks.remove(type);
        }
    }

    /**
     * Removes every group's list as well, so the next scheduleBounded starts from an empty list.
     */
    public final synchronized void cancelBoundedTasks(){
        for(BoundedTaskGroup group : BoundedTaskGroup.values()){
            List<ScheduledFuture<?>> futures = boundedTasks.get(group);
            if (futures != null){
                LOG.log('d', "Removing bounded tasks %s", group);
                for (ScheduledFuture future : futures){
                    // do not attempt to cancel task if it is running
                    future.cancel(false);
                }
                boundedTasks.remove(group);
            }
        }
    }

    /**
     * Cancels every single, repeating and bounded task, critical ones included.
     */
    @Override
    public void onStart() {
        LOG.log('i', "On worked completed. stopping all tasks");
        stopTasks(true);
    }

    /**
     * Same as onStart except that Service, the only critical type, keeps its single and repeating
     * tasks.
     */
    @Override
    public void onStop() {
        LOG.log('i', "On agent stopped. stopping all tasks which are not sdk critical");
        stopTasks(false);
    }

    @Override
    public void onSnapshot(ServiceLocator locator) {
        // Do nothing
    }

    /**
     * Cancels the repeating futures of types with runsInBackground false but keeps their wrappers,
     * so onObjectDestroyed can find and reschedule them; isTaskRunning reports them as not running
     * in the meantime.
     */
    @Override
    public void onObjectCreated(Object view) {
        LOG.log('i', "On application enter foreground, suspending needed tasks");
        for (TaskType taskType : repeatingTasks.keySet()) {
            if (!taskType.runsInBackground) {
                LOG.log('d', "Suspending task %s", taskType);
                suspendTask(taskType);
            }
        }
    }

    /**
     * Reschedules each non-background type that has a wrapper, suspended or not, since resumeTask
     * cancels and reschedules whatever wrapper is present; a failure for one type is logged and
     * the loop goes on.
     */
    @Override
    public void onObjectDestroyed(Object view) {
        for (TaskType taskType : TaskType.values()) {
            if (!taskType.runsInBackground && repeatingTasks.containsKey(taskType)) {
                LOG.log('d', "resuming task %s", taskType);
                try {
                    resumeTask(taskType);
                } catch (Exception e) {
                    LOG.log('e', "Could not resume task %s after application entered foreground", taskType);
                }
            }
        }
    }

    /**
     * shutdown() lets running tasks finish and accepts no new ones; under the executor's default
     * policies, delayed one-shot tasks still run while periodic ones are dropped.
     */
    @Override
    public void close() {
        executor.shutdown();
    }

    /**
     * Cancels the future without interrupt but keeps the wrapper; the cancelled future counts as
     * done, so checkRepeatingTask accepts a new schedule for this type.
     */
    public final void suspendTask(TaskType type) {
        ScheduledTaskWrapper wrapper = repeatingTasks.get(type);
        if (wrapper != null) {
            wrapper.cancel();
        }
    }

    /**
     * Throws if a repeating task for this type is still live; a done or cancelled one is removed
     * so the caller can register a replacement.
     */
    public final void checkRepeatingTask(TaskType type) throws TaskSchedulingException{
        ScheduledTaskWrapper wrapper = repeatingTasks.get(type);

        if (wrapper == null){
            return;
        }

        if (wrapper.getFuture().isDone()) {
            repeatingTasks.remove(type);
        } else {
            // failed with exception that we have a task running
            throw new TaskSchedulingException(type);
        }
    }

    /**
     * Same rule as checkRepeatingTask, applied to the single-task slot.
     */
    public final void checkSingleTask(TaskType type) throws TaskSchedulingException{
        ScheduledFuture<?> scheduledFuture = singleTasks.get(type);

        if (scheduledFuture == null){
            return;
        }

        if (scheduledFuture.isDone()) {
            singleTasks.remove(type);
        } else {
            // failed with exception that we have a task running
            throw new TaskSchedulingException(type);
        }
    }

    /**
     * Removing the wrapper first lets scheduleRepeating's check pass, and the cancel has no effect
     * on a future that suspendTask already cancelled; the new schedule starts again from the
     * stored initial delay.
     */
    public final void resumeTask(TaskType type) throws TaskSchedulingException {
        ScheduledTaskWrapper wrapper = repeatingTasks.remove(type);
        if (wrapper == null) {
            LOG.log('e', "No wrapper object with token %s", type);
            // onObjectDestroyed checks containsKey before calling, so this is reached only when
            // another caller resumes a type without a wrapper.
            throw new NullPointerException("No wrapper object for key " + type);
        }
        wrapper.cancel();
        scheduleRepeating(wrapper.getTask(), type, wrapper.getInitialDelay(), wrapper.getPeriod());
    }
    /**
     * Builds non-daemon, normal-priority threads in the security manager's thread group if one is
     * installed, otherwise in the group of the thread that constructed the factory.
     */
    public static class TaskThreadFactory implements ThreadFactory {
        public final ThreadGroup group;
        /**
         * Per-factory counter, so thread numbers start at 1 and rise by one for each thread this
         * factory creates.
         */
        public final AtomicInteger threadCounter = new AtomicInteger(1);
        public final String namePrefix;

        public TaskThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            AtomicInteger counter = new AtomicInteger(1);
            StringBuilder stringBuilder = StringBuilders.create("Glassbox Thread : pool-");
            stringBuilder.append(counter.getAndIncrement());
            stringBuilder.append("-thread-");
            namePrefix = stringBuilder.toString();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // The name is the prefix, the counter value, then " Runnable ID : -", the runnable's
            // toString (or NULL for a null runnable) and "-"; the US locale keeps the digits of %d
            // independent of the device locale.
            String name = String.format(LocaleUtils.getUsLocale(), "%s%d Runnable ID : -%s-", namePrefix, threadCounter.getAndIncrement(),
                    runnable != null ? runnable.toString() : "NULL");
            // Stack size 0 leaves the choice to the JVM; a new Thread inherits daemon status and
            // priority from the creating thread, which is why both are reset below.
            Thread t = new Thread(group, runnable, name, 0);

            // make sure the created threads are not daemon threads
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                // Making sure priority is set to NORM
                t.setPriority(Thread.NORM_PRIORITY) ;
            }

            getLog().log('i', "Constructing thread %s", name);

            return t;
        }
    }

    public static Logger getLog() {
        return LOG;
    }

    /**
     * Pairs a repeating future with the task and timings that produced it, so the same work can be
     * scheduled again after the future is cancelled.
     */
    public static class ScheduledTaskWrapper {
        public final ScheduledFuture<?> future;
        public final Runnable task;
        public final long initialDelay;
        public final long period;
        /**
         * Set only by cancel(); a wrapper whose future ended any other way still reports false.
         */
        public boolean cancelled = false;

        public ScheduledTaskWrapper(Runnable task, ScheduledFuture<?> future, long initialDelay, long period) {
            this.task = task;
            this.initialDelay = initialDelay;
            this.period = period;
            this.future = future;
        }

        public static ScheduledFuture getFuture(ScheduledTaskWrapper w){
            return w.future;
        }

        /**
         * cancel(false) lets a run in progress finish, and later runs of the fixed-delay schedule
         * do not start.
         */
        public void cancel(){
            future.cancel(false);
            cancelled = true;
        }
        public long getInitialDelay() {
            return initialDelay;
        }

        public long getPeriod() {
            return period;
        }

        public Runnable getTask() {
            return task;
        }

        public ScheduledFuture<?> getFuture() {
            return future;
        }

        public boolean isCancelled(){
            return cancelled;
        }
    }


}
