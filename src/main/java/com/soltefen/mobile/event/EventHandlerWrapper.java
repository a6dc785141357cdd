package com.soltefen.mobile.event;

import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.tasks.UiExecutor;

/**
 * Wraps event listeners so that fatal exception events first wait for pending tasks.
 */
public class EventHandlerWrapper {

    private final UiExecutor store;
    private final TaskScheduler settings;

    public EventHandlerWrapper(UiExecutor store, TaskScheduler settings) {
        this.store = store;
        this.settings = settings;
    }

    /**
     * Only fatal exception events pause the UI executor and wait for pending Event, Activity and
     * Popup tasks before delegating; all other events go straight to the listener.
     */
    public EventBus.EventListener wrapListener(final EventBus.EventListener listener) {
        return new EventBus.EventListener() {
            @Override
            public void onEvent(EventInfo event) {
                // on a fatal exception, pause the executor and wait for pending tasks before passing the event on
                if (Boolean.TRUE.equals(event.getProperty(EventKeys.IS_FATAL_EXCEPTION))) {
                    try {
                        store.cancel();
                        settings.awaitTasks(1L, new TaskScheduler.TaskType[]{TaskScheduler.TaskType.Event,
                                TaskScheduler.TaskType.Activity, TaskScheduler.TaskType.Popup});
                    } finally {
                        // In finally so the executor resumes even if waiting throws, though in
                        // that case the event is not delivered.
                        store.execute();
                    }
                }


                listener.onEvent(event);
            }
        };
    }
}
