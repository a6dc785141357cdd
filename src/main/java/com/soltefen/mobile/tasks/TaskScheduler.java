/*
 * Declares a scheduler for Runnables keyed by TaskType, with at most one pending single-shot task
 * and one repeating task per type, plus capped groups of delayed tasks under BoundedTaskGroup.
 * Each TaskType carries two flags: runsInBackground decides whether the implementation suspends
 * and later reschedules that type's repeating task on lifecycle callbacks, and critical decides
 * whether a partial stop spares it. Scheduling methods throw TaskSchedulingException when the slot
 * for a type or the room in a group is already taken.
 */
package com.soltefen.mobile.tasks;

import com.soltefen.mobile.errors.TaskSchedulingException;

import java.util.concurrent.TimeUnit;

public interface TaskScheduler{

    /**
     * Types of the tasks this scheduler listening to.
     */
    enum TaskType { Service(true,true), Event(false), Activity(false), StartScreen(false), Fragment(false), Popup(false), Custom(true), ProfileCpu(false), ProfileMemory(false), Anr(false), FlushEvents(true);

        /**
         * Only Service, Custom and FlushEvents are built with true here.
         */
        public boolean runsInBackground;
        /**
         * Only Service is critical; every other constant goes through the one-argument
         * constructor, which passes false.
         */
        public boolean critical;

        TaskType(boolean runsInBackground) {
            this(runsInBackground, false);
        }

        TaskType(boolean runsInBackground, boolean critical) {
            this.runsInBackground = runsInBackground;
            this.critical = critical;
        }
    }

    /**
     * Types of tasks groups that holds multiple tasks to enforce upper limit for each group.
     */
    enum BoundedTaskGroup {
        /**
         * Payload allows 20 unfinished tasks; TaskSchedulerImpl rejects a 21st while all 20
         * earlier ones are still not done.
         */
        Payload(20);

        public int maxTasks;

        BoundedTaskGroup(int maxTasks) {
            this.maxTasks = maxTasks;
        }
    }

    /**
     * In TaskSchedulerImpl this variant never throws: it queues behind the registered task of the
     * same type instead.
     */
    void scheduleTask(Runnable task, TaskType type) throws TaskSchedulingException;

    void scheduleBounded(Runnable task, BoundedTaskGroup group, long delay, TimeUnit units) throws TaskSchedulingException;

    void scheduleRepeating(Runnable task, TaskType type, long initialDelay, long frequency) throws TaskSchedulingException;

    void scheduleRepeating(Runnable task, TaskType type, long initialDelay, long frequency, boolean cancel) throws TaskSchedulingException;

    void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay) throws TaskSchedulingException;

    void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay, boolean block) throws TaskSchedulingException;

    void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay, boolean block, TimeUnit unit) throws TaskSchedulingException;

    void scheduleTask(Runnable task, TaskType type, boolean cancel, long delay, boolean block, TimeUnit unit, long timeout) throws TaskSchedulingException;

    /**
     * TaskSchedulerImpl reads timeout in seconds, with -1 meaning no limit.
     */
    void awaitTasks(long timeout, TaskType... types);

    void cancelTask(TaskType type);

    void cancelTasks(TaskType... types);

    boolean isTaskRunning(TaskType type);
}
