package com.soltefen.mobile;

import android.content.Context;
import android.view.View;

import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.TaskScheduler;

import java.util.HashMap;
import java.util.Map;

/** The SDK's entry point: the app starts and stops session recording here. */
public final class Glassbox {

    public static final Logger LOG = LogFactory.getLogger(Glassbox.class);
    public static final long FLUSH_TIMEOUT_SECONDS = 10L;

    private Glassbox() {
    }

    public static void setSessionCallback(SessionCallback callback) {
        SoltefenAgent.callbacks.setCallback(callback);
    }

    /** Starts recording a session with the given settings, telling the session callback how it went. */
    public static void start(StartupSettings settings) {
        try {
            SoltefenAgent.start(settings);
        } catch (Exception e) {
            LOG.log('e', "Failed starting the session", e);
            SoltefenAgent.callbacks.onSessionFailed(e);
        }
    }

    public static void stop() {
        SoltefenAgent.stop();
    }

    /** Waits for the session's pending event uploads (the flush worker's job); false when no session runs. */
    public static boolean flushEventsSync(Context context) {
        SoltefenAgent agent = SoltefenAgent.instance;
        if (agent == null) {
            return false;
        }
        agent.scheduler.awaitTasks(FLUSH_TIMEOUT_SECONDS, TaskScheduler.TaskType.Event, TaskScheduler.TaskType.FlushEvents);
        return true;
    }

    /** Reports an event the app names, with its properties; no-op when no session runs. */
    public static void reportCustomEvent(String name, Map<String, Object> props) {
        SoltefenAgent agent = SoltefenAgent.instance;
        if (agent == null) {
            LOG.log('w', "reportCustomEvent called before the session started");
            return;
        }
        // UserEventProcessor reads the event's properties under "parameters"
        Map<String, Object> properties = new HashMap<>();
        properties.put("parameters", props);
        agent.eventBus.dispatch(EventBus.EventKind.Custom, new EventInfo(name, properties));
    }

    /** The running agent, null while no session runs. */
    public static SoltefenAgent getAgent() {
        return SoltefenAgent.instance;
    }

    public static boolean isStarted() {
        SoltefenAgent agent = SoltefenAgent.instance;
        return agent != null && agent.isMonitored();
    }

    public static String getSessionId() {
        SoltefenAgent agent = SoltefenAgent.instance;
        return agent != null ? agent.getSessionId() : null;
    }

    /** Tracks a WebView (hybrid mode) or a FlutterView the app hands in; no-op when no session runs. */
    public static void trackView(View view) {
        SoltefenAgent agent = SoltefenAgent.instance;
        if (agent == null) {
            LOG.log('w', "trackView called before the session started");
            return;
        }
        HybridModeController hybrid = agent.getService(21);
        if (hybrid != null) {
            hybrid.trackView(view);
        }
    }

    /** An app's plugin for another UI engine (Flutter, ...), which answers the SDK through a callback. */
    public interface ExternalPlatformEngine {

        interface Callback {

            void success(Object result);

            void error(String errorCode, String errorMessage, Object errorDetails);
        }
    }
}
