/*
 * Turns an uncaught throwable into an EventInfo and dispatches it on the EventBus under the given
 * kind. The event carries the time since the reporter was created, the throwable, the thread (a
 * placeholder when null), the fatal flag and, optionally, the stack traces of the other threads. A
 * null throwable is logged and dropped, and exceptions raised while building or dispatching are
 * caught and logged rather than passed to the caller.
 */
package com.soltefen.mobile.agent;

import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Map;

public class UncaughtExceptionReporter {
    public static final Logger LOG = LogFactory.getLogger(UncaughtExceptionReporter.class);
    /**
     * Never started; it stands in for a null thread argument.
     */
    public static final Thread UNKNOWN_THREAD = new Thread("Unknown thread");

    public final long startTime = System.currentTimeMillis();
    public final EventBus eventRecorder;

    public UncaughtExceptionReporter(EventBus eventRecorder) {
        this.eventRecorder = eventRecorder;
    }

    public void reportUncaught(EventBus.EventKind kind, Thread thread, Throwable ex, boolean collectRunningThreads, boolean fatal) {
        if (ex == null) {
            LOG.log('e', "Send null throwable");
            return;
        }
        try {
            LOG.log('e', "Exception", ex);
            EventInfo event = new EventInfo(String.valueOf(kind));
            // Example: a reporter created at 1000 ms that reports at 6000 ms records 5000.
            event.putProperty("crashDuration", System.currentTimeMillis() - startTime);
            event.putProperty("exception", ex);
            if (thread == null) {
                thread = UNKNOWN_THREAD;
            }
            event.putProperty("currentThread", thread);
            event.putProperty("isFatalException", fatal);
            if (collectRunningThreads) {
                Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
                // Drops the reported thread so runningThreads holds only the others.
                threads.remove(thread);
                event.putProperty("runningThreads", threads);
            }

            eventRecorder.dispatch(kind, event);
        } catch (Exception e) {
            LOG.log('e', "Exception while processing uncaught excretion", e);
        }
    }
}
