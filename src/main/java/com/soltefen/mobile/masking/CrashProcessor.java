/*
 * Converts crash events into CrashEvent payloads. process ignores every event type but Crash. For
 * a crash it builds the payload from the event's throwable, the crashing thread and the per-thread
 * stack traces, then tags it with the app version and build resource strings the constructor read
 * once. collectThreads turns the thread-to-trace map into ThreadSnapshot objects, and addAppInfo
 * attaches the cached values to each payload.
 */
package com.soltefen.mobile.masking;

import android.content.Context;

import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.CrashEvent;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.ResourceUtils;
import com.soltefen.mobile.util.StackTraces;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Turns crash events into crash payloads with thread stack traces and application info.
 */
public class CrashProcessor extends EventProcessor {

    public static final Logger logger = LogFactory.getLogger(CrashProcessor.class);

    public final String versionName;
    public final String uuid;
    public final String taskVersion;
    public final String enableR8;
    public final String enableR8FullMode;

    /**
     * Reads the app version from the DeviceInfo service and four resource strings through the
     * Context service once, so every later crash reuses these values without touching resources
     * again.
     */
    public CrashProcessor(ServiceLocator serviceLocator) {
        Context context = (Context)serviceLocator.getService(6);
        versionName = ((DeviceInfo)serviceLocator.getService(13)).getAppVersion();
        uuid = ResourceUtils.getResourceString(context, "GLASSBOX_UUID");
        taskVersion = ResourceUtils.getResourceString(context, "GLASSBOX_TASK_VERSION");
        enableR8 = ResourceUtils.getResourceString(context, "GLASSBOX_EnableR8");
        enableR8FullMode = ResourceUtils.getResourceString(context, "GLASSBOX_EnableR8FullMode");
    }
    @Override
    public ProcessResult process(EventInfo eventInfo, EventHandler.EventType eventType) {
        // Non-crash events pass through untouched as Processed, so the later stages in the chain
        // still run for them.
        if (EventHandler.EventType.Crash != eventType) {
            return ProcessResult.Processed;
        }
        Throwable throwable = eventInfo.getError();
        // Without a throwable there is nothing to describe, so the event is dropped from the chain
        // with Discard.
        if (null == throwable) {
            logger.log('e', "Throwable object is null, aborting...");
            return ProcessResult.Discard;
        } else
            logger.log('d', "Processing application crash for throwable object", throwable);
        // getCanonicalName returns null for anonymous or local exception classes, in which case
        // the exception type given to CrashEvent is null.
        CrashEvent crashEvent = new CrashEvent(throwable.getClass().getCanonicalName(),
                throwable.getMessage(),
                StackTraces.stackTraceText(throwable),
                eventInfo.getThread().getName(),
                collectThreads(eventInfo.getThreadStackTraces()),
                eventInfo.getCrashTime(),
                eventInfo.getRetryCount(), eventInfo.isUnhandled());
        addAppInfo(crashEvent);
        // The finished payload is stored on the event, where later stages of the same chain can
        // read it.
        eventInfo.setPayload(crashEvent);
        logger.log('d', "handle crashEvent=%s", crashEvent);
        return ProcessResult.Processed;
    }

    /**
     * Returns an empty list, not null, when the map is null. Otherwise it builds one snapshot per
     * thread holding its name, its Thread.State name (for example RUNNABLE or BLOCKED) and its
     * formatted trace.
     */
    public Collection<ThreadSnapshot> collectThreads(Map<Thread, StackTraceElement[]> allStackTraces) {
        Collection<ThreadSnapshot> threads = new ArrayList<ThreadSnapshot>();
        if (allStackTraces != null) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stackTrace = entry.getValue();
                threads.add(new ThreadSnapshot(thread.getName(), thread.getState().name(), StackTraces.formatStackTrace(stackTrace)));
            }
        }
        return threads;
    }

    /**
     * Attaches the values cached by the constructor under fixed keys; whether each value is
     * actually written is left to putIfPresent.
     */
    public void addAppInfo(CrashEvent crashEvent){
        crashEvent.putIfPresent("uuid", uuid);
        crashEvent.putIfPresent("glassboxTaskVersion", taskVersion);
        crashEvent.putIfPresent("versionName", versionName);
        crashEvent.putIfPresent("enableR8", enableR8);
        crashEvent.putIfPresent("enableR8FullMode", enableR8FullMode);
    }

    /**
     * Immutable per-thread view used inside the crash payload. The constructor takes name, state
     * and stack trace in that order, which differs from the order in which the fields are
     * declared.
     */
    public static class ThreadSnapshot {
        public final String name;
        public final String stackTrace;

        public final String state;

        public ThreadSnapshot(String name, String state, String stackTrace) {
            this.name = name;
            this.stackTrace = stackTrace;
            this.state = state;
        }

        public String getName() {
            return name;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public String getState() {
            return state;
        }
    }
}
