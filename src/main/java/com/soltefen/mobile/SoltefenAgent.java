package com.soltefen.mobile;

import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.soltefen.mobile.agent.ActivityLifecycleDispatcher;
import com.soltefen.mobile.agent.AgentConfigLoader;
import com.soltefen.mobile.agent.CrashHandler;
import com.soltefen.mobile.agent.Gate;
import com.soltefen.mobile.agent.GateProvider;
import com.soltefen.mobile.agent.OrientationTracker;
import com.soltefen.mobile.agent.TerminationEventSender;
import com.soltefen.mobile.agent.UncaughtExceptionReporter;
import com.soltefen.mobile.agent.UpdateConfigLoader;
import com.soltefen.mobile.agent.ViewMasker;
import com.soltefen.mobile.agent.ViewUpdateListener;
import com.soltefen.mobile.agent.WindowMonitor;
import com.soltefen.mobile.agent.LifecycleListenerRegistry;
import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.adapters.ViewAdapterManager;
import com.soltefen.mobile.config.PixelStoragePolicy;
import com.soltefen.mobile.errors.GlassboxBaseException;
import com.soltefen.mobile.events.TimedEventCache;
import com.soltefen.mobile.hybrid.DomEventDispatcher;
import com.soltefen.mobile.hybrid.DomEventParser;
import com.soltefen.mobile.masking.FlutterViewCapture;
import com.soltefen.mobile.masking.MaskingCanvasManager;
import com.soltefen.mobile.util.PixelCopier;
import com.soltefen.mobile.hooks.EditTextFocusListener;
import com.soltefen.mobile.hooks.RootViewCollector;
import com.soltefen.mobile.hooks.ViewTreeMonitor;
import com.soltefen.mobile.hooks.WindowHookManager;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.viewelement.ViewElementFactory;
import com.soltefen.mobile.window.InterceptorFactory;
import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.agent.SessionStarter;
import com.soltefen.mobile.config.ChallengeKeyProvider;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.config.RecordingPolicy;
import com.soltefen.mobile.event.EventBatchStore;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventHandlerWrapper;
import com.soltefen.mobile.event.EventRepository;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventSynchronizer;
import com.soltefen.mobile.events.KeyedEventQueue;
import com.soltefen.mobile.events.UserEventProcessor;
import com.soltefen.mobile.log.RemoteLogger;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.ProcessorChain;
import com.soltefen.mobile.masking.ProcessorChainFactory;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.network.UrlHookManager;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.screen.EventCollector;
import com.soltefen.mobile.screen.PageUnloadMetrics;
import com.soltefen.mobile.screen.ReferrerMonitor;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.service.ConfigFetcher;
import com.soltefen.mobile.service.ConfigRequestFactory;
import com.soltefen.mobile.service.EventDispatchTask;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.service.InitParameters;
import com.soltefen.mobile.service.ManifestServiceSettings;
import com.soltefen.mobile.service.RequestDispatcher;
import com.soltefen.mobile.service.RequestHandlerRegistry;
import com.soltefen.mobile.service.RequestProcessor;
import com.soltefen.mobile.service.SessionConfig;
import com.soltefen.mobile.service.BatchEventProcessor;
import com.soltefen.mobile.session.ServiceResolver;
import com.soltefen.mobile.util.NetworkUtils;
import com.soltefen.mobile.session.AppContextHolder;
import com.soltefen.mobile.session.BuildInfo;
import com.soltefen.mobile.session.CallbackDelegate;
import com.soltefen.mobile.session.CompositeInterceptorRegistry;
import com.soltefen.mobile.session.MemoryMonitor;
import com.soltefen.mobile.session.SessionIntegrations;
import com.soltefen.mobile.tasks.TaskSchedulerImpl;
import com.soltefen.mobile.tasks.UiThreadExecutor;
import com.soltefen.mobile.util.BatteryMonitor;
import com.soltefen.mobile.util.PreferenceStore;
import com.soltefen.mobile.util.ThrowingFunction;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.PermissionChecker;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewtree.TraversalFactory;
import com.soltefen.mobile.window.EventRecorder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The running agent of one session: creates the SDK's parts, hands them to each other by service id,
 * loads the configuration and starts recording when the session is monitored.
 */
public class SoltefenAgent implements ServiceLocator, SessionStarter, AgentInfoProvider, GateProvider {

    public static final Logger LOG = LogFactory.getLogger(SoltefenAgent.class);
    public static final CallbackDelegate callbacks = new CallbackDelegate();
    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String OPTED_OUT_MESSAGE = "The app's user opted out of session recording";
    public static volatile SoltefenAgent instance;
    public static final long FLUSH_IN_FLIGHT_WAIT_MS = 5000L;

    public final Context context;
    public final StartupSettings settings;
    public final EventBus eventBus = new EventBus();
    public final TaskSchedulerImpl scheduler = new TaskSchedulerImpl();
    public final FeatureCapabilities featureCapabilities = new FeatureCapabilities();
    public final ConfigManager configManager = new ConfigManager();
    public final ManifestServiceSettings settingsStore;
    public final Configs.AppInfo appInfo;
    public final DeviceInfo deviceInfo;
    public final RecordingPolicy recordingPolicy;
    public final AgentConfigLoader configLoader;
    public final RequestProcessor cookieStore;
    public final RemoteLogger remoteLogger = new RemoteLogger(Locale.US, true);
    public final ActivityTracker activityTracker = ActivityTracker.getInstance();
    public final MemoryMonitor memoryMonitor = new MemoryMonitor(eventBus);
    public final UiThreadExecutor uiExecutor = new UiThreadExecutor(memoryMonitor);
    public final CrashHandler crashHandler = new CrashHandler(new UncaughtExceptionReporter(eventBus));
    public final CustomViewTagger viewTagger = new CustomViewTagger();
    public final EventCollector eventCollector = new EventCollector();
    public final EventRecorder eventRecorder = new EventRecorder();
    /** Breadcrumbs of custom, crash and HTTP events that the later events carry (EventReporter). */
    public final TimedEventCache timedEventCache = new TimedEventCache();
    public final PixelCopier pixelCopier = new PixelCopier();
    /** The configuration's custom events, fired by the texts a screen shows (ContentCaptureProcessor). */
    public final EventRepository customEvents = new EventRepository(eventBus);
    public final MaskingCanvasManager maskingCanvas = new MaskingCanvasManager(eventCollector);
    public final ActivityLifecycleDispatcher lifecycleDispatcher = new ActivityLifecycleDispatcher(activityTracker);
    public final OrientationTracker orientationTracker = new OrientationTracker(activityTracker) {
        @Override
        public void onLowMemory() { // the system runs low on memory: the agent stops
            super.onLowMemory();
            memoryMonitor.onLowMemory();
        }
    };
    /** HTTP capture: java.net.URL hooked while rawCapture is on, the app's okhttp interceptors with okhttpCapture. */
    public final UrlHookManager urlHookManager = new UrlHookManager(ReflectionUtils.getInstance());
    public final CompositeInterceptorRegistry interceptors = CompositeInterceptorRegistry.getInstance();
    public final ViewMasker viewMasker;
    public final WindowMonitor windowMonitor;
    public final ScreenTracker screenTracker;
    public final BatteryMonitor batteryMonitor;
    public final RequestDispatcher requestDispatcher;
    public final EventBatchStore eventStore;
    public final SessionIntegrations integrations;
    /** Adapts EditTexts (focus time, SetText) and WebViews (JS bridge) of the resumed activities. */
    public final ViewAdapterManager viewAdapters;
    public final FlutterViewCapture flutterViewCapture;
    public final HybridModeController hybridMode;
    public final PixelStoragePolicy pixelPolicy;
    /** The deep link that opened an activity, sent in the device description of the next event. */
    public final ReferrerMonitor referrerMonitor;
    /** Load times of the screens the app announces (Glassbox.onScreenLoadBegin), by screen name. */
    public final Map<String, PageUnloadMetrics> screenLoads = new ConcurrentHashMap<>();
    public volatile String sessionId;

    public SoltefenAgent(StartupSettings settings) {
        this.settings = settings;
        context = settings.getApplicationContext();
        AppContextHolder.setContext(context);
        sessionId = UUID.randomUUID().toString();
        // the work service the app's merged manifest declares (the SDK's declares GlassboxJob and SoltefenService)
        Class<? extends Service> service = new ServiceResolver(context,
                ServiceResolver.getServices(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.O)).findAvailableService();
        settingsStore = new ManifestServiceSettings(context, service != null ? service : SoltefenService.class,
                settings.getSettings(), featureCapabilities);
        appInfo = SessionConfig.fromParams(new InitParameters(settings.getSettings()), sessionId);
        NetworkUtils.readNetworkPermission(PermissionChecker.createPermissionChecker(context)); // the connection type
        deviceInfo = DeviceFactory.create(context);
        recordingPolicy = new RecordingPolicy(deviceInfo);
        configManager.addListener(featureCapabilities);
        configManager.addListener(recordingPolicy);
        configManager.addListener(PayloadEncryptor.getInstance());
        cookieStore = new RequestProcessor(context);
        viewMasker = new ViewMasker(context, TraversalFactory.getViewFactory().depthFirst());
        screenTracker = new ScreenTracker(eventBus, activityTracker, scheduler,
                settingsStore.getValueOrDefault(Configs.AppInfo.DISABLE_NATIVE_DETECTION_KEY, Boolean.FALSE), settingsStore);
        batteryMonitor = new BatteryMonitor(context);
        remoteLogger.onSnapshot(this);
        configManager.addListener(remoteLogger);
        configLoader = new AgentConfigLoader(configManager,
                new ConfigFetcher(scheduler, settingsStore, appInfo),
                scheduler, eventBus, context, deviceInfo, featureCapabilities, this,
                PermissionChecker.createPermissionChecker(context), this,
                settingsStore.<String>getValue(Configs.AppInfo.CONFIG_PATH_KEY),
                settingsStore.getValueOrDefault(Configs.AppInfo.PERMIT_OFFLINE_EXECUTION_KEY, Boolean.FALSE),
                true);
        configLoader.addConfigListener(new com.soltefen.mobile.session.SessionStarter(configManager, recordingPolicy, callbacks));
        integrations = new SessionIntegrations(callbacks, appInfo, this);
        configManager.addListener(integrations);
        // app activity → UserEventProcessor → EventBatchStore → EventDispatchTask → RequestDispatcher → SoltefenService's work
        EventSynchronizer sessionQueue = new EventSynchronizer();
        EventBatchStore store = new EventBatchStore(context, configManager, new KeyedEventQueue<Event>(), recordingPolicy,
                sessionQueue, this, scheduler, appInfo, featureCapabilities, eventCollector, configLoader,
                cookieStore, this, new BatchEventProcessor(featureCapabilities, PayloadEncryptor.getInstance()));
        eventStore = store; // its disk store comes with the configuration
        store.onSnapshot(this);
        viewAdapters = new ViewAdapterManager(eventBus, uiExecutor,
                new DomEventDispatcher(DomEventParser.INSTANCE, eventBus, this), activityTracker);
        flutterViewCapture = new FlutterViewCapture(this);
        hybridMode = new HybridModeController(settingsStore.getValueOrDefault(Configs.AppInfo.IS_HYBRID_MODE_KEY, Boolean.FALSE),
                viewAdapters, new LifecycleListeners.ViewFilter() {
                    @Override
                    public boolean isViewVisible(View view) throws GlassboxBaseException {
                        return windowMonitor.isViewVisible(view);
                    }
                });
        sessionQueue.hybridMode = hybridMode.isHybridEnabled();
        pixelPolicy = new PixelStoragePolicy(deviceInfo);
        referrerMonitor = new ReferrerMonitor(deviceInfo); // service 13
        // the full capture chain: screenshot, view hit, struggles, view info, texts, description, breadcrumbs
        // (no parent content-description fallback for views and dialogs)
        ProcessorChain chain = new ProcessorChain(ProcessorChainFactory.create(this, pixelPolicy, maskingCanvas, false, false));
        UserEventProcessor processor = new UserEventProcessor(store, chain, scheduler,
                this, eventBus, activityTracker, memoryMonitor, new EventHandlerWrapper(uiExecutor, scheduler),
                screenTracker, this, new ViewUpdateListener() {
                    public void onUpdate(EventInfo eventInfo, long time) {
                        LOG.log('d', "Event %s processed in %d ms", eventInfo.getActionType(), time);
                    }

                    public void onRemove(EventInfo eventInfo) {
                        LOG.log('v', "Event %s taken for processing", eventInfo.getActionType());
                    }
                });
        ViewTreeMonitor viewTreeMonitor = new ViewTreeMonitor();
        LifecycleListenerRegistry fragmentCallbacks = new LifecycleListenerRegistry();
        windowMonitor = new WindowMonitor(activityTracker, new WindowHookManager(new InterceptorFactory(processor),
                new EditTextFocusListener(viewAdapters, true), eventRecorder,
                settingsStore.getValueOrDefault(Configs.AppInfo.IS_FRAGMENTS_SUPPORTED_KEY, Boolean.TRUE)),
                new RootViewCollector(), processor, viewTreeMonitor, viewMasker, eventBus, scheduler,
                new ViewElementFactory(ReflectionUtils.getInstance(), this), fragmentCallbacks);
        // resumed activities are tracked and hooked; once laid out, UserEventProcessor reports them
        lifecycleDispatcher.addLoadedListener(activityTracker);
        lifecycleDispatcher.addRemovedListener(activityTracker);
        lifecycleDispatcher.addLoadedListener(windowMonitor);
        lifecycleDispatcher.addRemovedListener(windowMonitor);
        lifecycleDispatcher.addLoadedListener(screenTracker);
        lifecycleDispatcher.addLoadedListener(viewAdapters);
        lifecycleDispatcher.addRemovedListener(viewAdapters);
        lifecycleDispatcher.addLoadedListener(referrerMonitor);
        fragmentCallbacks.addListener(activityTracker);
        fragmentCallbacks.addListener(windowMonitor);
        viewTreeMonitor.addFragmentListener(processor);
        viewTreeMonitor.addWindowListener(windowMonitor);
        viewTreeMonitor.addActivityListener(activityTracker);
        viewTreeMonitor.addActivityListener(windowMonitor);
        viewTreeMonitor.addActivityListener(processor);
        orientationTracker.addOrientationListener(processor);
        orientationTracker.addOrientationListener(maskingCanvas);
        requestDispatcher = new RequestDispatcher(context, appInfo, settingsStore, this, activityTracker, settingsStore);
        for (FeatureSource part : new FeatureSource[]{crashHandler, chain, sessionQueue, windowMonitor, viewMasker,
                screenTracker, processor, requestDispatcher, new EventDispatchTask(scheduler, store, requestDispatcher,
                new ConfigFetcher(scheduler, settingsStore, appInfo), featureCapabilities), urlHookManager, interceptors,
                viewAdapters, pixelPolicy, customEvents, referrerMonitor}) {
            configManager.addListener(part);
        }
    }

    /** Starts a session with these settings unless one runs; false when none could start. */
    public static synchronized boolean start(StartupSettings settings) throws Exception {
        if (instance != null) {
            LOG.log('w', "Session %s is already started", instance.sessionId);
            return false;
        }
        if (new PreferenceStore(settings.getApplicationContext()).getFlag(PreferenceStore.optOutKey)) {
            callbacks.onSessionExcluded(OPTED_OUT_MESSAGE, Collections.<String, Object>emptyMap());
            return false;
        }
        final SoltefenAgent agent = new SoltefenAgent(settings);
        final boolean[] monitored = {true};
        Integer ratio = agent.settingsStore.getValue(Configs.AppInfo.MONITOR_SESSION_RATIO_KEY);
        if (ratio != null) {
            // the app's own sampling decides before any configuration is fetched
            ConfigManager.applyMonitorSession(agent.context, null, ratio, new ThrowingFunction<Boolean, Void>() {
                @Override
                public Void apply(Boolean isMonitored) {
                    monitored[0] = isMonitored;
                    return null;
                }
            });
        }
        if (!monitored[0]) {
            callbacks.onSessionExcluded(com.soltefen.mobile.session.SessionStarter.NOT_MONITORED_MESSAGE, ConfigManager.rawConfiguration);
            return false;
        }
        instance = agent;
        LogFactory.setRemoteLogger(agent.remoteLogger);
        return agent.configLoader.isOpen();
    }

    public static synchronized void stop() {
        SoltefenAgent agent = instance;
        if (agent == null) {
            return;
        }
        instance = null;
        LogFactory.setRemoteLogger(null);
        agent.scheduler.stopTasks(true);
        if (Thread.getDefaultUncaughtExceptionHandler() == agent.crashHandler) {
            agent.crashHandler.restorePreviousHandler();
        }
        ((android.app.Application) agent.context).unregisterActivityLifecycleCallbacks(agent.lifecycleDispatcher);
        agent.context.unregisterComponentCallbacks(agent.orientationTracker);
        agent.requestDispatcher.onStop();
        agent.windowMonitor.onStop();
        agent.urlHookManager.onStop();
        agent.interceptors.onStop();
        callbacks.onSessionStopped();
    }

    /**
     * Starts recording: crash reporting, the app's activity callbacks and HTTP capture by the configuration's
     * capabilities (the uploads start with the configuration).
     */
    @Override
    public void start() {
        LOG.log('i', "Recording session %s", sessionId);
        crashHandler.install();
        ((android.app.Application) context).registerActivityLifecycleCallbacks(lifecycleDispatcher);
        context.registerComponentCallbacks(orientationTracker);
        urlHookManager.onSnapshot(this);
        interceptors.onSnapshot(this);
    }

    /**
     * Sends the pending and stored events now (Glassbox.flushEventsSync): waits for the upload in flight, then sends
     * the rest itself. @return whether every event went out
     */
    public boolean flushEvents() {
        try {
            for (long end = System.currentTimeMillis() + FLUSH_IN_FLIGHT_WAIT_MS; System.currentTimeMillis() < end
                    && (requestDispatcher.isCallbackPending(0) || requestDispatcher.isCallbackPending(1)); ) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return eventStore.flush(RequestHandlerRegistry.create(context, ConfigRequestFactory.create(appInfo, cookieStore)).getBaseHandler(0));
    }

    /** Whether the configuration in force says this session is recorded. */
    public boolean isMonitored() {
        return Boolean.TRUE.equals(configManager.getConfiguration().get(ConfigManager.MONITOR_SESSION_KEY));
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String getSessionInfo() {
        return sessionId;
    }

    @Override
    public DeviceInfo getDeviceInfo(Context context) {
        return DeviceFactory.create(context);
    }

    @Override
    public JSONObject getAgentInfo() {
        JSONObject agentInfo = new JSONObject();
        try {
            agentInfo.put("version", BuildInfo.VERSION_NAME);
            agentInfo.put("sdkType", settingsStore.getValueOrDefault(Configs.AppInfo.SDK_TYPE_KEY, "Native"));
        } catch (JSONException e) {
            LOG.log('w', "Failed describing the agent", e);
        }
        return agentInfo;
    }

    @Override
    public String getAccountId() {
        return configManager.getConfiguration().get("customerId");
    }

    /** The installation's id, made once and kept in the preferences. */
    @Override
    public String getDeviceId(Context context) {
        PreferenceStore preferences = new PreferenceStore(context);
        String deviceId = preferences.getStringOrNull(DEVICE_ID_KEY);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.putString(DEVICE_ID_KEY, deviceId);
        }
        return deviceId;
    }

    /**
     * What an okhttp interceptor starts from: the running agent's services, null while no session runs (the
     * interceptor then waits for its snapshot). Static, so that {@code Glassbox.getAgent().getInterceptorConfig()}
     * also answers before a session starts.
     */
    public static ServiceLocator getInterceptorConfig() {
        return instance;
    }

    /** The configuration refresh (a new _cls_cfgver answered to an upload). */
    @Override
    public Gate getGate() {
        return getGate(true);
    }

    @Override
    public Gate getGate(boolean create) {
        return new UpdateConfigLoader(configManager, new ConfigFetcher(scheduler, settingsStore, appInfo), context, scheduler,
                deviceInfo, this, settingsStore.getValueOrDefault(Configs.AppInfo.PERMIT_OFFLINE_EXECUTION_KEY, Boolean.FALSE), callbacks);
    }

    /** Sends the events at once (a crash), or keeps them on disk when the app isn't active. */
    @Override
    public Gate getGate(List<Event> events, boolean open) {
        return new TerminationEventSender(scheduler, configManager.getConfiguration(),
                RequestHandlerRegistry.create(context, ConfigRequestFactory.create(appInfo, cookieStore)), events, open, context);
    }

    @Override
    public <T> T getService(int id) {
        return (T) resolveService(id);
    }

    public final Object resolveService(int id) {
        switch (id) {
            case 2:
                return activityTracker;
            case 3:
                return settingsStore;
            case 4:
                return eventBus;
            case 6:
                return context;
            case 7:
                return viewMasker;
            case 8:
                return viewAdapters;
            case 9:
                return uiExecutor;
            case 10:
                return scheduler;
            case 11:
                return configManager.getConfiguration();
            case 12:
                return featureCapabilities;
            case 13:
                return deviceInfo;
            case 15:
                return cookieStore;
            case 16:
                return viewTagger;
            case 18:
                return new ChallengeKeyProvider(configManager.getConfiguration(), context, appInfo);
            case 19:
                return timedEventCache;
            case 20:
                return PayloadEncryptor.getInstance();
            case 21:
                return hybridMode;
            case 22:
                return this;
            case 23:
                return batteryMonitor;
            case 24:
                return customEvents;
            case 25:
                return eventCollector;
            case 26:
                return appInfo;
            case 27:
                return crashHandler;
            case 28:
                return screenTracker;
            case 31:
                return pixelCopier;
            case 33:
                return flutterViewCapture;
            case 32: // errors in the values of custom events
                return (com.soltefen.mobile.session.ValueSink) (path, value) -> LOG.log('w', "%s: %s", path, value);
            case 34:
                return eventRecorder;
            case 29:
            case 30:
                return null; // no external engine plugin was handed in
            default:
                throw new IllegalArgumentException(String.format("Service %s isn't started in the agent", id));
        }
    }
}
