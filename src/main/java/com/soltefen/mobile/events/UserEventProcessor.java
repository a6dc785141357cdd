/*
 * Turns Android lifecycle callbacks, touch and orientation notifications, and event bus messages
 * into EventInfo records, then runs each one through an EventWorker. The bus messages cover
 * errors, focus, web DOM, dialogs, payloads, page unloads, debug, background, stats and custom
 * events. A worker stamps a start time when it is built and hands the event to one of four
 * ProcessingStage instances from the StageProvider. It then sets the event's flags and, when
 * asked, passes it to the EventDispatcher, reporting to the ViewUpdateListener before and after.
 * Whether a worker runs on the calling thread or on the TaskScheduler depends on shouldSendEvent
 * and on each caller's flag, and activity and fragment events wait screenRenderDelayMs first.
 * State shared across callbacks is lastTouchTarget, used to drop repeated touches, and the tilt
 * flag in ActivityTracker, which orientation changes set and handleActivity consumes.
 */
package com.soltefen.mobile.events;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.agent.ViewUpdateListener;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.errors.EventProcessingException;
import com.soltefen.mobile.errors.ProcessingAbortedException;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventBus.EventKind;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.EventHandlerWrapper;
import com.soltefen.mobile.external.plugins.ExternalFlutterEngine;
import com.soltefen.mobile.hooks.HookTarget;
import com.soltefen.mobile.hooks.ViewInfo;
import com.soltefen.mobile.hybrid.DomBlob;
import com.soltefen.mobile.hybrid.DomEvent;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.ProcessingStage;
import com.soltefen.mobile.masking.StageProvider;
import com.soltefen.mobile.network.HttpTransaction;
import com.soltefen.mobile.payload.MapPayload;
import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.screen.PageUnloadMetrics;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.session.MemoryMonitor;
import com.soltefen.mobile.stats.DeviceStats;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.tasks.TaskScheduler.TaskType;
import com.soltefen.mobile.window.EventCoordinates;
import com.soltefen.mobile.window.TouchEventDetector;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ConfigManager;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.Collection;
import java.util.Map;

public class UserEventProcessor
        implements EventHandler, TouchEventDetector.TouchEventListener, LifecycleListeners.ActivityLifecycleListener,
                   LifecycleListeners.ObjectVisibilityListener, LifecycleListeners.OrientationChangedListener,
                   FeatureSource, LifecycleListeners.FragmentListener {

    public static final Logger LOGGER = LogFactory.getLogger(UserEventProcessor.class);
    public final AgentInfoProvider sessionProvider;
    public final EventDispatcher eventDispatcher;
    public final StageProvider threadProvider;
    public final TaskScheduler scheduler;
    public final ActivityTracker appState;
    public final MemoryMonitor performanceMonitor;
    public final ScreenTracker screenNameTracker;
    public final ServiceLocator componentRegistry;
    public final ViewUpdateListener eventTracker;
    /**
     * The last touch or gesture start that was dispatched. Touch and gesture callbacks share it,
     * so a touch whose coordinates equal the previous gesture's start is dropped too.
     */
    public EventCoordinates lastTouchTarget;
    /**
     * Delay before delayed activity and fragment tasks run. It starts at RENDER_DELAY_MS and load
     * replaces it from config.
     */
    public long screenRenderDelayMs = RENDER_DELAY_MS;

    /**
     * Subscribes one listener per EventKind on the bus. Only the Error listener is wrapped by the
     * EventHandlerWrapper. Most listeners build an EventInfo from the current session and call
     * sendEvent with false, so they process on the calling thread through the early stage.
     */
    public UserEventProcessor(EventDispatcher dispatcher, StageProvider threadProvider, TaskScheduler scheduler,
                              AgentInfoProvider sessionProvider, EventBus eventBus, ActivityTracker appState,
                              MemoryMonitor performanceMonitor, EventHandlerWrapper eventHandlerWrapper,
                              ScreenTracker screenNameTracker, ServiceLocator componentRegistry,
                              ViewUpdateListener eventTracker) {
        this.threadProvider = threadProvider;
        this.scheduler = scheduler;
        this.sessionProvider = sessionProvider;
        this.eventDispatcher = dispatcher;
        this.appState = appState;
        this.performanceMonitor = performanceMonitor;
        this.screenNameTracker = screenNameTracker;
        this.componentRegistry = componentRegistry;
        this.eventTracker = eventTracker;
        eventBus.subscribe(EventKind.Error, eventHandlerWrapper.wrapListener(new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                LOGGER.log('d', "On error event %s", eventInfo);
                // The local is true only when the property is exactly Boolean.FALSE. A TRUE or
                // missing value gives false.
                boolean isFatalException = Boolean.FALSE.equals(eventInfo.getProperty("isFatalException"));
                // The local is passed as the flush flag, so the worker hands the crash to the
                // dispatcher itself only when the property was FALSE.
                EventInfo event = buildCrashEvent(eventInfo, isFatalException);
                // This branch is reached when the property was TRUE or absent, and the built event
                // is then sent through dispatchNow instead.
                if (!isFatalException) {
                    eventDispatcher.dispatchNow(event);
                }
            }
        }));
        eventBus.subscribe(EventKind.ViewFocusedChanged, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                if (eventInfo == null) {
                    LOGGER.log('w', "event notification with null parameters !");
                    return;
                }
                LOGGER.log('d', "On Event for event %s", eventInfo.getEventType());
                // Focus changes are recorded as SetText view events that take the focused view as
                // their host view.
                EventInfo eventInfo1 = new EventInfo(sessionProvider.getSessionInfo(), ActionType.SetText);
                eventInfo1.setHostView(eventInfo.getView());
                // FocusTime becomes the sequence only when it is a Long. Any other type, or no
                // value, leaves the sequence unset.
                if (eventInfo.getProperty("FocusTime") instanceof Long) {
                    eventInfo1.setSequence((Long) eventInfo.getProperty("FocusTime"));
                }
                sendEvent(EventType.View, eventInfo1, false);
            }
        });
        eventBus.subscribe(EventKind.WebViewEvent, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                LOGGER.log('d', "On hybrid dom event");
                DomEvent domEvent = (DomEvent) eventInfo.getProperty("dom");
                // Without a DomEvent the action falls back to NonNative, and the null DomEvent is
                // still stored as the screen state.
                ActionType actionType = domEvent != null ? domEvent.getAction() : ActionType.NonNative;
                EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), actionType);
                event.setScreenState(domEvent);
                event.setHostView(eventInfo.getView());
                sendEvent(EventType.Web, event, false);
            }
        });
        eventBus.subscribe(EventKind.DialogPopup, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                LOGGER.log('d', "onDialog event triggered post delay ");
                // Dialog events are built from the anchor view that the bus event carries.
                EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), eventInfo.getAnchorView());
                sendEvent(EventType.Dialog, event, false);
            }
        });
        eventBus.subscribe(EventKind.StartScreenName, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                // Screen name starts reuse the view path with the tracker's current activity and
                // isStartup set to true, so the event is marked flushed before processing.
                dispatchViewEvent(UserEventProcessor.this, eventInfo.getView(), getAppState().getCurrentActivity(),
                                  System.currentTimeMillis(), true, EventType.StartScreenName);
            }
        });
        eventBus.subscribe(EventKind.Custom, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                Map<String, Object> payload = (Map<String, Object>) eventInfo.getProperty("parameters");
                int customEventType = eventInfo.getType();
                Map<String, Object> extraInfoMap = (Map<String, Object>) eventInfo.getProperty("extraInfo");
                // The custom event keeps the caller's name, type and parameters map.
                EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), eventInfo.getName(), customEventType, payload);
                EventWorker worker;
                // extraInfo is attached as a MapPayload only when the bus event supplied one.
                if (extraInfoMap != null) {
                    MapPayload extraInfo = new MapPayload(extraInfoMap);
                    event.putAttribute("extraInfo", extraInfo);
                }
                // processed directly on the calling thread instead of being scheduled
                worker = new EventWorker(EventType.Custom, event);
                // processNow uses the final stage and always flushes to the dispatcher.
                worker.processNow();
            }
        });

        eventBus.subscribe(EventKind.PayLoad, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                HttpTransaction requestResponseInfo = (HttpTransaction) eventInfo.getProperty("rawhttp");
                LOGGER.log('d', "On PayLoad event, requestResponseInfo=%s", requestResponseInfo);
                // The raw HttpTransaction is attached. For PayLoad, setTimestamp later takes the
                // transaction start time from the event's hybrid state.
                EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), requestResponseInfo);
                sendEvent(EventType.PayLoad, event, false);
            }
        });

        eventBus.subscribe(EventKind.PageUnload, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                LOGGER.log('d', "On PageUnload event");
                Object metrics = eventInfo.getProperty("PageUnloadMetrics");
                // Metrics are optional. A null value stays null, while any non-null value is cast
                // to PageUnloadMetrics.
                PageUnloadMetrics pageUnloadMetrics = metrics != null ? (PageUnloadMetrics) metrics : null;
                Object fragmentsMetrics = eventInfo.getProperty("PageUnloadFragmentsMetrics");
                // Fragment metrics are kept only when they are a Map, and anything else becomes
                // null.
                Map<String, PageUnloadMetrics> pageUnloadFragmentMetricsHashTable = fragmentsMetrics instanceof Map ?
                        (Map<String, PageUnloadMetrics>) fragmentsMetrics : null;
                final EventInfo event = new EventInfo(
                        sessionProvider.getSessionInfo(),
                        eventInfo.getActivityClass(),
                        pageUnloadMetrics,
                        pageUnloadFragmentMetricsHashTable);
                sendEvent(EventType.PageUnload, event, false);
            }
        });

        eventBus.subscribe(EventKind.Debug, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                LOGGER.log('d', "On Debug event");
                String message = (String) eventInfo.getProperty("message");
                String errorMessage = (String) eventInfo.getProperty("errorMessage");
                // The timestamp and id properties must be present, since the casts unbox them into
                // primitives.
                long timestamp = (long) eventInfo.getProperty("timestamp");
                int id = (int) eventInfo.getProperty("id");
                Collection<Map<String, Object>> prev = (Collection<Map<String, Object>>) eventInfo.getProperty("prev");
                final EventInfo event = new EventInfo(
                        sessionProvider.getSessionInfo(),
                        id,
                        message,
                        timestamp,
                        errorMessage,
                        prev);
                sendEvent(EventType.Debug, event, false);
            }
        });


        eventBus.subscribe(EventKind.Background, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                LOGGER.log('d', "On AppBackground event");
                // Background transitions become AppBackground events with the Background action.
                final EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), ActionType.Background);
                sendEvent(EventType.AppBackground, event, false);
            }
        });
        /**
         * listen to dom blob events and dispatch them as view events
         */
        eventBus.subscribe(EventKind.DomBlob, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                LOGGER.log('d', "On dom blob event");
                EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), (DomBlob) eventInfo.getProperty("dom"));
                // Unlike most listeners, DOM blobs go through dispatchEventToHandler, so they may
                // be scheduled on the task scheduler rather than run inline.
                dispatchEvent(UserEventProcessor.this, EventType.View, event);
            }
        });

        /**
         * process a device stats event as a Metrics event.
         */
        eventBus.subscribe(EventKind.Stats, new EventBus.EventListener() {
            @Override
            public void onEvent(com.soltefen.mobile.event.EventInfo eventInfo) {
                final EventInfo event = new EventInfo(sessionProvider.getSessionInfo(),
                        com.soltefen.mobile.event.EventType.deviceStats);
                // The generic deviceStats event is retyped to DeviceStats.TYPE before processing.
                event.setEventType(DeviceStats.TYPE);
                // Stats go through the late stage and are flushed to the dispatcher.
                new EventWorker(EventType.Metrics, event).processFromQueue(true);
            }
        });
    }

    private ViewUpdateListener getEventTracker(UserEventProcessor userEventProcessor) {
        return userEventProcessor.eventTracker;
    }

    /**
     * Called from the EventWorker constructor, so every worker stamps its event as soon as it is
     * created.
     */
    private static void stampEvent(EventType eventType, EventInfo eventInfo) {
        setTimestamp(eventType, eventInfo);
    }

    /**
     * Sets the event timestamp unless it already has one: web events take the dom event time,
     * payload events the http transaction time and all others the current time.
     */
    public static void setTimestamp(EventType eventType, EventInfo eventInfo) {
        // A positive start time is kept, so events created with their own time, or processed
        // twice, are not restamped.
        if (eventInfo.getStartTime() > 0L) {
            LOGGER.log('d', "skip set timestamp for method=%s", eventType);
            return;
        }
        if (eventType == EventType.Web) {
            // Web events take the DomEvent timestamp stored as the screen state.
            eventInfo.setStartTime(eventInfo.getScreenState().getTimestamp());
            return;
        }
        if (eventType == EventType.PayLoad) {
            // Payload events take the start time from the hybrid state.
            eventInfo.setStartTime(eventInfo.getHybridState().getStartTime());
            return;
        }
        eventInfo.setStartTime(System.currentTimeMillis());
    }

    private static void dispatchViewEvent(UserEventProcessor userEventProcessor, View view, Activity activity, long time,
                                  boolean isStartup, EventType eventType) {
        userEventProcessor.sendViewEvent(view, activity, time, isStartup, eventType);
    }

    private static void applyEventPriority(UserEventProcessor userEventProcessor, EventInfo event, final EventType eventType) {
        userEventProcessor.setEventPriority(event, eventType);
    }

    /**
     * Static forwarders such as this one let the inner and anonymous classes reach instance
     * methods and fields through an explicit processor reference.
     */
    private static void dispatchEvent(UserEventProcessor userEventProcessor, final EventType eventType, final EventInfo event) {
        userEventProcessor.dispatchEventToHandler(eventType, event);
    }

    private static EventDispatcher getEventDispatcher(UserEventProcessor userEventProcessor) {
        return userEventProcessor.eventDispatcher;
    }

    /**
     * Builds an UnHandledException event from the bus event's exception, thread snapshot, crash
     * duration and fatal flag, processes it on the late stage, and returns it. The sendEvent
     * argument only decides whether the worker flushes to the dispatcher. The crashDuration and
     * isFatalException properties must be present because they are unboxed.
     */
    public final EventInfo buildCrashEvent(com.soltefen.mobile.event.EventInfo eventInfo, boolean sendEvent) {
        EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), ActionType.UnHandledException);
        Throwable ex = (Throwable) eventInfo.getProperty("exception");
        Map<Thread, StackTraceElement[]> runningThreads = (Map<Thread, StackTraceElement[]>) eventInfo.getProperty("runningThreads");
        Thread currentThread = (Thread) eventInfo.getProperty("currentThread");
        event.setCrashInfo(ex, currentThread, runningThreads, (long) eventInfo.getProperty("crashDuration"),
                           (boolean) eventInfo.getProperty("isFatalException"));
        // The ANR sequence count is optional and, when present, is stored as the retry count.
        Integer anrSequenceCount = (Integer) eventInfo.getProperty("anrSequenceCount");
        if (null != anrSequenceCount)
        {
            event.setRetryCount(anrSequenceCount);
        }
        // Processing happens here, before the event is returned to the caller.
        new EventWorker(EventType.Crash,event).processFromQueue(sendEvent);
        return event;
    }

    @Override
    public void handleActivity(Activity activity, long time) {
        if (activity == null) {
            LOGGER.log('s', "Empty activity");
            return;
        }
        // The tilt flag is read and then cleared, so only the first activity handled after an
        // orientation change is treated as a startup.
        boolean isStartup = appState.isTiltTriggered();
        LOGGER.log('d', "Is Triggering Activity from Tilt Event: " + isStartup);
        appState.setTiltTriggered(false);
        // Without a root view no event is sent and the activity is only logged.
        View rootView = ViewUtils.getRootView(activity.getWindow());
        if (rootView != null) {
            sendViewEvent(rootView, activity, time, isStartup, EventType.Activity);
        }else{
            LOGGER.log('e',"Failed extracting root view from activity %s, dropping activity event",activity);
        }
    }

    /**
     * Builds a view event from the activity class, root view and the given time, then processes it
     * synchronously on the early stage with a flush.
     */
    public final void sendViewEvent(View rootView, Activity activity, long time, boolean isStartup, EventType eventType) {
        EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), activity.getClass(), rootView, time);
        // A startup event is marked flushed before the worker processes it.
        if (isStartup) {
            event.markFlushed();
        }
        new EventWorker(eventType, event).run();

    }

    /**
     * Wraps the scheduler and logs a TaskSchedulingException instead of throwing it. The task then
     * never runs.
     */
    public final void scheduleTask(final TaskType taskType, Runnable task, boolean withDelay, long delay) {
        try {
            scheduler.scheduleTask(task, taskType, withDelay, delay);
        } catch (TaskSchedulingException tsx) {
            LOGGER.log('s',"Could not schedule task %s due to exception",tsx,taskType);
        }
    }

    public final void setEventPriority(EventInfo event, final EventType eventType) {
        // Flags follow the event type and host view: a Web event gets 1, an event hosted in a
        // WebView gets 6, and anything else gets 2. For example, a Touch event on a WebView ends
        // up with 6.
        event.setFlags(EventType.Web == eventType ? 1 : event.getHostView() instanceof WebView ? 6 : 2);
    }

    /**
     * @param eventType - from enum EventHandler.EventType
     * @param event     - of type EventInfo.
     * @param newWorKer - whether the event is processed on a worker scheduled on the task scheduler.
     */
    public void sendEvent(final EventType eventType, final EventInfo event, boolean newWorKer) {
        // Building the worker stamps the event's start time at once, even when processing is
        // scheduled for later.
        EventWorker eventWorker = new EventWorker(eventType, event);
        if (newWorKer)
        {
            try
            {
                // A scheduled worker runs through run, that is the early stage with a flush, on
                // the scheduler's Event task type with no delay.
                scheduler.scheduleTask(eventWorker, TaskType.Event, false, 0L);
            }
            catch (TaskSchedulingException e)
            {
                final ActionType actionType = event.getActionType();
                LOGGER.log('e', "could not start processing event %s due to exception %s",actionType,e.getMessage());
                LOGGER.log('d',"Attempting recovery for event %s",actionType);
                // If scheduling fails, the event is processed at once on the calling thread
                // through the default stage, so it is not lost.
                eventWorker.processPending();
            }
        }
        else
        {
            // Without a worker the event is processed inline on the early stage.
            eventWorker.run();
        }
    }

    @Override
    public Collection<Integer> getRatios() {
        // Supplies the ratios that the FeatureSource contract asks for.
        return ConfigNode.RATIOS;
    }

    @Override
    public void load(ConfigNode configNode) {
        // Reads screenRenderTimeDelayMs from config and keeps RENDER_DELAY_MS when the key is
        // absent. Only tasks scheduled afterwards see the new value.
        screenRenderDelayMs = configNode.getNumber("screenRenderTimeDelayMs", RENDER_DELAY_MS).longValue();
    }


    /**
     * Invoked on Menu key clicks.
     */
    @Override
    public void onObjectShown(Object originFeature) {
        LOGGER.log('d', "On Menu Key clicked");
    }


    /**
     * Invoked on Orientation changes.
     *
     * @param orientation   - currentOrientation.
     */
    @Override
    public void onOrientationChanged(Object originFeature, int orientation) {
        LOGGER.log('d', "On Orientation changed");
        // Tilt events are sent only while the app is active and not in the background.
        if (!appState.isInBackground() && appState.isActive()) {
            EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), orientation);
            // The flag is set so that the next handleActivity call treats its activity as a
            // startup.
            appState.setTiltTriggered(true);
            dispatchEventToHandler(EventType.Tilt, event);
        } else {
            LOGGER.log('d', "Detected application orientation change while application is background. not sending tilt event");
        }
    }

    @Override
    public void onActivityStart(Object originFeature, Activity activity, String callingMethod) {

    }

    @Override
    public void onGestureEvent(Object originFeature, EventCoordinates startEvent, EventCoordinates endEvent, ActionType type, View targetView) {
        // A null start, or a start equal to the last one dispatched, is dropped. Otherwise the
        // event is dispatched and then remembered.
        if (startEvent != null && !startEvent.equals(lastTouchTarget)) {
            EventInfo eventInfo = new EventInfo(sessionProvider.getSessionInfo(), startEvent, endEvent, type, targetView);
            dispatchEventToHandler(EventType.Touch, eventInfo);
            lastTouchTarget = startEvent;
        } else {
            LOGGER.log('w', "drop event after repeat it %s", lastTouchTarget);
        }
    }

    /**
     * Invoked upon onTouch.
     */
    @Override
    public void onTouchEvent(Object originFeature, EventCoordinates eventInfo, ActionType action, View targetView) {
        // Same rule as for gestures, and it shares lastTouchTarget with them: null or repeated
        // coordinates are dropped.
        if (eventInfo != null && !eventInfo.equals(lastTouchTarget)) {
            EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), eventInfo, action, targetView);
            dispatchEventToHandler(EventType.Touch, event);
            lastTouchTarget = eventInfo;
        } else {
            LOGGER.log('w', "drop event after repeat it %s", lastTouchTarget);
        }
    }

    @Override
    public void onCreated(String callingMethod) {

    }

    @Override
    public void onPaused(String callingMethod, com.soltefen.mobile.event.EventInfo fragment) {

    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        LOGGER.log('d', "On Connectivity changed");
        EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), com.soltefen.mobile.event.EventType.deviceStats);
        // Connectivity changes reuse the deviceStats event, with only the handler type telling
        // connected apart from lost.
        dispatchEventToHandler(connected ? EventType.NetworkConnected : EventType.NetworkLost, event);
    }

    public final void dispatchEventToHandler(EventType eventType, EventInfo event) {
        // shouldSendEvent decides whether the event is scheduled on a worker or processed inline.
        boolean newWorker = shouldSendEvent();
        sendEvent(eventType, event, newWorker);
    }


    /**
     * Invoked on connected to detector.
     */
    @Override
    public void onDetectorConnected(Object originFeature) {
        LOGGER.log('d', "connected to detector %s", originFeature);
    }

    @Override
    public void onDestroyedView(final String fragmentName, final com.soltefen.mobile.event.EventInfo fragment) {
        try {
            // Only an exact Boolean.TRUE marks a system fragment. A missing property lets the
            // fragment through.
            if (Boolean.TRUE.equals(fragment.getProperty("isSystemComponent"))) {
                LOGGER.log('w', "Ignoring fragment %s as it is a system fragment", fragmentName);
                return;
            }
            // The task runs after screenRenderDelayMs, so the screen name and window hierarchy are
            // read when it runs, not when the view is destroyed.
            final Runnable runDelayedTask = new Runnable() {
                @Override
                public void run() {
                    screenNameTracker.pushScreen(fragmentName);
                    View anchorView = fragment.getAnchorView();
                    // with more than one hooked object the view of the last one is used
                    Collection<HookTarget> hooked = getAppState().getWindowHierarchy();
                    // With more than one hooked window, the decor root of the last one replaces
                    // the fragment's anchor view. With one window or none, the anchor view is
                    // kept.
                    if (hooked != null && hooked.size() > 1) {
                        final ViewInfo viewInfo = CollectionUtils.last(hooked);
                        if (viewInfo != null) {
                            anchorView = viewInfo.getDecorRootView();
                        }
                    }
                    EventInfo eventInfo = new EventInfo(getSessionProvider().getSessionInfo(),
                            anchorView,fragment.getView());
                    sendEvent(EventType.Fragment, eventInfo, false);
                }
            };
            scheduler.scheduleTask(runDelayedTask, TaskType.Fragment, true, screenRenderDelayMs);
        } catch (Exception tsx) {
            // Any exception while checking or scheduling is logged, and the fragment event is then
            // skipped.
            LOGGER.log('e', "Could not schedule task %s due to exception", tsx, TaskType.Fragment);
        }
    }

    private AgentInfoProvider getSessionProvider() {
        return sessionProvider;
    }

    private ActivityTracker getAppState() {
        return appState;
    }

    private StageProvider getThreadProvider() {
        return threadProvider;
    }

    /**
     * Invoked on Back key clicks.
     */
    @Override
    public void onObjectHidden(Object originFeature) {
        LOGGER.log('d', "On Back Key clicked");
        EventInfo event = new EventInfo(sessionProvider.getSessionInfo(), ActionType.Back, appState.getRootView());
        sendEvent(EventType.Key, event, false);
    }

    @Override
    public void onActivityStop(Object originFeature, Activity activity, String callingMethod) {

    }

    @Override
    public void onStarted(String callingMethod) {

    }

    @Override
    public void onResumed(String callingMethod, com.soltefen.mobile.event.EventInfo fragmentInfo) {

    }

    /**
     * @return <code>true</code> if events should be processed on a scheduled worker, false otherwise.
     */
    public final boolean shouldSendEvent() {
        ExternalFlutterEngine flutter = (ExternalFlutterEngine)componentRegistry.getService(29);
        ConfigManager.ScreenType screenType = appState.getScreenType();
        // The result is false only for Popup, Dialog and FloatingWindow screens, and a non-null
        // service 29 from the registry makes it true even then. For example, a Dialog screen
        // without that service processes inline.
        return (screenType != ConfigManager.ScreenType.Popup
                && screenType != ConfigManager.ScreenType.Dialog
                && screenType != ConfigManager.ScreenType.FloatingWindow) || flutter != null;
    }

    /**
     * Invoked on Activity pause.
     */
    @Override
    public void onActivityPause(Object originFeature, final Activity activity, String callingMethod) {
        // The time is taken before the delay, so the activity event carries the pause time rather
        // than the time the task runs.
        final long time = System.currentTimeMillis();
        // The screen name is pushed right away, ahead of the delayed activity event.
        screenNameTracker.pushScreen(callingMethod);
        // A scheduling failure is only logged by scheduleTask, and no activity event is sent.
        scheduleTask(TaskType.Activity, new Runnable() {
            @Override
            public void run() {
                handleActivity(activity, time);
            }
        }, true, screenRenderDelayMs);


    }

    /**
     * Invoked on Activity resume.
     */
    @Override
    public void onActivityResume(Object originFeature, Activity activity, String callingMethod) {
        LOGGER.log('d', "onActivityResumed");
    }

    /**
     * Holds one event and its handler type. The entry point chosen picks the stage: run uses the
     * early stage, processNow the final stage, processPending the default stage and
     * processFromQueue the late stage.
     */
    public class EventWorker implements Runnable {
        public final EventType eventType;
        public final EventInfo event;

        public EventWorker(EventType eventType, EventInfo event) {
            this.eventType = eventType;
            this.event = event;
            // Stamping here means the start time reflects creation time, even for workers queued
            // on the scheduler.
            stampEvent(eventType, event);
        }

        public void processNow() {
            process(getThreadProvider().getFinalStage(), true);
        }

        /**
         * Runs one event through the given stage and then sets its flags. When flush is true it
         * also hands the event to the dispatcher, so the dispatcher sees the flags.
         */
        public final void process(ProcessingStage stage, boolean flush) {
            try {
                LOGGER.log('d', "Processing start for event %s", event.getActionType());
                // The tracker gets onRemove before stage processing and onUpdate after it, with
                // the elapsed milliseconds.
                getEventTracker(UserEventProcessor.this).onRemove(event);
                long start = System.currentTimeMillis();
                // If the stage throws, the later steps are skipped: no flags, no dispatch and no
                // onUpdate.
                stage.dispatch(eventType, event);
                applyEventPriority(UserEventProcessor.this, event, eventType);
                if (flush)
                {
                    getEventDispatcher(UserEventProcessor.this).dispatch(event);
                }
                getEventTracker(UserEventProcessor.this).onUpdate(event, System.currentTimeMillis() - start);
            } catch (EventProcessingException gbx) {
                // Exceptions are logged and swallowed, so callers never see a processing failure.
                LOGGER.log('e', gbx.getMessage());
            } catch (ProcessingAbortedException stx) {
                LOGGER.log('e',"Aborted exception : %s",stx.getMessage());
            } catch (Exception x) {
                LOGGER.log('e', "Failed processing event",x);
            } catch (OutOfMemoryError outOfMemoryError) {
                // OutOfMemoryError goes to the memory monitor. Other Errors are not caught and
                // propagate.
                getPerformanceMonitor(UserEventProcessor.this).onOutOfMemory(outOfMemoryError);
            } finally {
                LOGGER.log('d', "Processing end for event %s", event.getActionType());
            }
        }

        private MemoryMonitor getPerformanceMonitor(UserEventProcessor userEventProcessor) {
            return userEventProcessor.performanceMonitor;
        }

        public void processFromQueue(boolean flush) {
            // Late-stage processing lets the caller choose whether to flush.
            process(getThreadProvider().getLateStage(),flush);
        }

        public void processPending() {
            // The recovery path used when scheduling a worker fails.
            process(getThreadProvider().getDefaultStage(), true);
        }

        @Override
        public void run() {
            // The entry point used both when the scheduler runs the worker and when sendEvent
            // processes inline.
            process(getThreadProvider().getEarlyStage(), true);
        }

        @Override
        public String toString() {
            return "User Event Processor Event Worker runnable";
        }
    }
}
