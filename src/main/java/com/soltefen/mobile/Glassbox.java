package com.soltefen.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.PageUnloadMetrics;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.util.PreferenceStore;
import com.soltefen.mobile.view.tags.CustomViewTagger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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

    /**
     * Sends the session's pending and stored events before it returns (the flush worker's job after termination);
     * false when no session runs or not every event went out within FLUSH_TIMEOUT_SECONDS.
     */
    public static boolean flushEventsSync(Context context) {
        final SoltefenAgent agent = SoltefenAgent.instance;
        if (agent == null) {
            return false;
        }
        // the events being processed, stored or crawled back from the database first
        agent.scheduler.awaitTasks(FLUSH_TIMEOUT_SECONDS, TaskScheduler.TaskType.Event, TaskScheduler.TaskType.Custom);
        final AtomicBoolean flushed = new AtomicBoolean();
        try {
            agent.scheduler.scheduleTask(new Runnable() {
                @Override
                public void run() {
                    flushed.set(agent.flushEvents());
                }
            }, TaskScheduler.TaskType.FlushEvents, false, 0L, true, TimeUnit.SECONDS, FLUSH_TIMEOUT_SECONDS);
        } catch (TaskSchedulingException e) {
            LOG.log('w', "A flush runs already: waiting for it");
            agent.scheduler.awaitTasks(FLUSH_TIMEOUT_SECONDS, TaskScheduler.TaskType.FlushEvents);
        }
        return flushed.get();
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

    /** The running agent, or null after a warning that the named call came before the session started. */
    private static SoltefenAgent running(String call) {
        SoltefenAgent agent = SoltefenAgent.instance;
        if (agent == null) {
            LOG.log('w', "%s called before the session started", call);
        }
        return agent;
    }

    /** Names the screen the user sees from now on (replaces the detected one). */
    public static void startScreen(String name) {
        startScreen(name, 0);
    }

    /** Names the screen after delayMs; IllegalArgumentException when delayMs is negative. */
    public static void startScreen(String name, int delayMs) {
        if (delayMs < 0) {
            throw new IllegalArgumentException("Start screen delay must be greater or equal to zero");
        }
        SoltefenAgent agent = running("startScreen");
        if (agent != null) {
            agent.screenTracker.scheduleStartScreen(name, delayMs);
        }
    }

    public static void endScreen() {
        SoltefenAgent agent = running("endScreen");
        if (agent != null) {
            agent.screenTracker.endScreen();
        }
    }

    /** Stops recording the session's events until resumeSession (the session goes on). */
    public static void pauseSession() {
        SoltefenAgent agent = running("pauseSession");
        if (agent != null) {
            agent.activityTracker.setPaused(true);
        }
    }

    public static void resumeSession() {
        SoltefenAgent agent = running("resumeSession");
        if (agent != null) {
            agent.activityTracker.setPaused(false);
        }
    }

    public static void setViewAsSensitive(View view, VisibilityFlags flags) {
        SoltefenAgent agent = running("setViewAsSensitive");
        if (agent != null) {
            agent.viewMasker.updateVisibility(view, flags);
        }
    }

    public static void disableViewSensitivity(View view) {
        SoltefenAgent agent = running("disableViewSensitivity");
        if (agent != null) {
            agent.viewMasker.setVisibilityFlags(view, null);
        }
    }

    /** The tags the app gives its views (setTag), null while no session runs. */
    public static CustomViewTagger getUserTagManager() {
        SoltefenAgent agent = running("getUserTagManager");
        return agent != null ? agent.viewTagger : null;
    }

    /**
     * A link to the session: the domain of the configuration's first integration, with the session's app id, report
     * URL and session id as query; null while no session runs, before the configuration or without an integration.
     */
    public static String generateSessionLink() {
        SoltefenAgent agent = running("generateSessionLink");
        return agent != null ? agent.integrations.getSessionLink() : null;
    }

    /** The session's parameters for an integration (0 = AppsFlyer, 1 = Crashlytics), null until they are ready. */
    public static Map<String, String> integrationTokens(int integration) {
        SoltefenAgent agent = running("integrationTokens");
        return agent != null ? agent.integrations.buildParams(integration) : null;
    }

    public static boolean isIntegrationTokensReady(int integration) {
        SoltefenAgent agent = running("isIntegrationTokensReady");
        return agent != null && agent.integrations.isReady(integration);
    }

    /** The app's user declines recording: the running session stops and later ones are excluded until optIn. */
    public static void optOut(Context context) {
        new PreferenceStore(context).putBoolean(PreferenceStore.optOutKey, true);
        stop();
    }

    public static void optIn(Context context) {
        new PreferenceStore(context).putBoolean(PreferenceStore.optOutKey, false);
    }

    /** The app starts loading the screen: its render and load stopwatches start. */
    public static void onScreenLoadBegin(String screenName) {
        SoltefenAgent agent = running("onScreenLoadBegin");
        if (agent != null) {
            PageUnloadMetrics metrics = new PageUnloadMetrics();
            metrics.firstRender.start();
            metrics.pageFinish.start();
            agent.screenLoads.put(screenName, metrics);
            agent.activityTracker.screenLoading = true;
        }
    }

    /** The screen is loaded (React Native tells one moment: rendered and finished). */
    public static void onScreenLoaded(String screenName) {
        SoltefenAgent agent = running("onScreenLoaded");
        PageUnloadMetrics metrics = agent != null ? agent.screenLoads.get(screenName) : null;
        if (metrics != null) {
            metrics.firstRender.stop();
            metrics.pageFinish.stop();
            agent.activityTracker.screenLoading = false;
        }
    }

    /** The screen goes: its load times are reported as a PageUnload event. */
    public static void onScreenUnload(String screenName) {
        SoltefenAgent agent = running("onScreenUnload");
        PageUnloadMetrics metrics = agent != null ? agent.screenLoads.remove(screenName) : null;
        if (metrics == null) {
            return;
        }
        metrics.firstRender.stop();
        metrics.pageFinish.stop();
        EventInfo info = EventInfo.forPageUnload(screenName, metrics);
        Activity activity = agent.activityTracker.getCurrentActivity();
        if (activity != null) {
            info.setActivityClass(activity.getClass());
        }
        agent.eventBus.dispatch(EventBus.EventKind.PageUnload, info);
    }

    /** An app's plugin for another UI engine (Flutter, ...), which answers the SDK through a callback. */
    public interface ExternalPlatformEngine {

        interface Callback {

            void success(Object result);

            void error(String errorCode, String errorMessage, Object errorDetails);
        }
    }
}
