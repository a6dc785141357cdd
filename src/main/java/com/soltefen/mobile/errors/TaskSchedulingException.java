/*
 * Checked exception that names what could not be scheduled, either a bounded task group or a task
 * type; getKind returns whichever one was given.
 */
package com.soltefen.mobile.errors;

import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.tasks.TaskScheduler;

public class TaskSchedulingException extends Exception {

    public TaskScheduler.BoundedTaskGroup boundedTaskGroup;
    public TaskScheduler.TaskType taskType;

    public TaskSchedulingException(TaskScheduler.BoundedTaskGroup taskGroup) {
        // The message stays null; only the task-type constructor builds one.
        this.boundedTaskGroup = taskGroup;
    }

    public TaskSchedulingException(TaskScheduler.TaskType taskType) {
        // Builds the message "Task of type X is already scheduled.", where X is the enum
        // constant's name.
        super(StringBuilders.create("Task of type ").append(taskType.name()).append(" is already scheduled.").toString());
        this.taskType = taskType;
    }

    public Enum getKind() {
        return taskType != null ? taskType : boundedTaskGroup;
    }
}
