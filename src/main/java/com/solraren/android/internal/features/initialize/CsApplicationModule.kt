package com.solraren.android.internal.features.initialize

import android.app.Application
import android.content.Context
import com.solraren.android.analytics.internal.features.clientmode.ui.overlay.ClientModeOverlay
import com.solraren.android.core.CoreModule
import com.solraren.android.core.communication.StartableModule
import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.core.features.config.isFeatureFlagEnabled
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.internal.core.telemetry.event.CustomTelemetryEvent
import com.solraren.android.sdk.ActionRunner
import com.solraren.android.sdk.AgentRegistry
import com.solraren.android.sdk.AppContextGuard
import com.solraren.android.sdk.BridgeEventProcessor
import com.solraren.android.sdk.CsInitState
import com.solraren.android.sdk.CurrentActivityTracker
import com.solraren.android.sdk.Event
import com.solraren.android.sdk.EventBatchHolder
import com.solraren.android.sdk.EventDispatcher
import com.solraren.android.sdk.EventPipeline
import com.solraren.android.sdk.EventQueue
import com.solraren.android.sdk.EventStorage
import com.solraren.android.sdk.EventsBuildersFactory
import com.solraren.android.sdk.EventsToBatchProcessor
import com.solraren.android.sdk.ExposureMetrics
import com.solraren.android.sdk.GlassPane
import com.solraren.android.sdk.HeapSessionStartEvent.HeapSessionStartEventBuilder
import com.solraren.android.sdk.PathGenerator
import com.solraren.android.sdk.PendingConsumers
import com.solraren.android.sdk.PreferencesStoreHolder
import com.solraren.android.sdk.ScreenChangeHandler
import com.solraren.android.sdk.ScreenViewEvent.ScreenViewEventBuilder
import com.solraren.android.sdk.ScreenViewEventsHandler
import com.solraren.android.sdk.ScrollRequestHandler.ScrollInfoBuilder
import com.solraren.android.sdk.ScrollSearchOutcome
import com.solraren.android.sdk.SessionReplayRecorder
import com.solraren.android.sdk.StopAgentsLambda
import com.solraren.android.sdk.SystemClockTimer
import com.solraren.android.sdk.SystemClockWrapper
import com.solraren.android.sdk.TelemetryCollector
import com.solraren.android.sdk.TelemetryEvents
import com.solraren.android.sdk.TouchEventCapturer
import com.solraren.android.sdk.TouchLifecycleTracker
import com.solraren.android.sdk.ViewUtils
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray

/**
 * The app-level module of the SDK, created once for the host's [Application].
 */
class CsApplicationModule private constructor(val application: Application) {

    internal val eventsBuildersFactory = EventsBuildersFactory(
        mapOf(
            ActionEvent.SCREEN_VIEW to ::ScreenViewEventBuilder,
            ActionEvent.HEAP_SESSION_START to ::HeapSessionStartEventBuilder,
            ActionEvent.SCROLL_VIEW to ::ScrollInfoBuilder,
        )
    )

    /**
     * The analytics event pipeline, forwarding while the SDK is started.
     */
    internal val eventPipeline = EventPipeline()

    /**
     * The pipeline's events wait here to be batched by [eventBatchHolder].
     */
    private val eventQueue = EventQueue()
    private val eventDispatcher = EventDispatcher(eventQueue)
    val eventBatchHolder = EventBatchHolder(EventsToBatchProcessor(eventQueue))

    /** Queues the pipeline's events while started: it listens before the pipeline forwards any. */
    private val eventQueuing = object : StartableModule {
        private var job: Job? = null

        override fun start(context: Context) {
            job = CsInitState.initScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
                eventPipeline.sharedFlow.collect { eventDispatcher.addEvent(Event(it)) }
            }
        }

        override fun stop(context: Context) {
            job?.cancel()
        }
    }

    /**
     * The activities shown become screen views of [eventPipeline]: the glass pane queues their changes, the handler
     * (the current one of [ScreenViewEventsHandler]) gives them their path.
     */
    private val preferencesStore = PreferencesStoreHolder(application).preferencesStore
    private val currentActivityTracker = CurrentActivityTracker(application).also { CurrentActivityTracker.instance = it }
    private val glassPane = GlassPane(application)
    internal val screenChangeHandler = ScreenChangeHandler(
        PathGenerator(application, ViewUtils()), eventPipeline, eventsBuildersFactory, glassPane, currentActivityTracker, preferencesStore
    )

    /** With the feature flag `heatmap` on at start, the touches on the app's activities become gesture events in [eventQueue]. */
    private val gestureTracking = object : StartableModule {
        private var tracker: TouchLifecycleTracker? = null

        override fun start(context: Context) {
            if (CoreModule.instance.isFeatureFlagEnabled("heatmap")) {
                tracker = TouchLifecycleTracker(application, TouchEventCapturer(currentActivityTracker), eventQueue)
            }
        }

        override fun stop(context: Context) {
            tracker?.unregister()
            tracker = null
        }
    }

    /** In client mode, the button to the developer settings on the app's activities. */
    private val clientModeOverlay = ClientModeOverlay(application, preferencesStore)

    /**
     * The telemetry agents, started with the SDK; [stop] stops them, has [actionRunner] build their JSON and clears them.
     */
    private val telemetryEvents = TelemetryEvents()
    internal val agentRegistry = AgentRegistry(listOf(TelemetryCollector(telemetryEvents, EventStorage())))
    internal val actionRunner = ActionRunner()
    private val startTimer = SystemClockTimer(SystemClockWrapper())

    /**
     * Session replay: records the screen as protobuf events while its gates allow it.
     */
    val sessionReplayRecorder = SessionReplayRecorder()

    /**
     * The modules started with the SDK and stopped with it.
     */
    private val startableModules: List<StartableModule> = listOf(eventQueuing, eventPipeline, ExposureMetrics.exposureHelper, sessionReplayRecorder, gestureTracking)

    init {
        glassPane.cover()
        clientModeOverlay.show()
        BridgeEventProcessor.instance = BridgeEventProcessor()
    }

    /**
     * Scrolls the main scroll container of the shown screen page by page until the item [itemId] shows (a
     * RecyclerView's stable id or adapter position, else a view id); [callback] gets the outcome on the main thread.
     */
    fun scrollToItem(itemId: Long, callback: (Result<ScrollSearchOutcome>) -> Unit) {
        ExposureMetrics.exposureHelper.scrollToItem(itemId, callback)
    }

    /**
     * Stops the started modules; [init] may start the SDK again.
     */
    fun stop() {
        runBlocking {
            StopAgentsLambda(agentRegistry).run()
            actionRunner.processAll(ArrayList(agentRegistry.agents))
            logger.d("Telemetry: ${JSONArray(actionRunner.primaryItems)}")
            agentRegistry.agents.forEach { it.clearEvents() }
        }
        glassPane.remove()
        clientModeOverlay.hide()
        application.unregisterActivityLifecycleCallbacks(currentActivityTracker)
        if (ScreenViewEventsHandler.current === screenChangeHandler) ScreenViewEventsHandler.current = null
        startableModules.forEach { it.stop(application) }
        BridgeEventProcessor.instance = null
        CsInitState.isReady = false
        CsInitState.isInitialized = false
        instance = null
    }

    companion object {
        private val logger = Logger("CsApplicationModule")

        @Volatile
        private var instance: CsApplicationModule? = null

        @JvmStatic
        fun getInstance(): CsApplicationModule? = instance

        @JvmStatic
        val isInitialized: Boolean
            get() = CsInitState.isInitialized

        @JvmStatic
        val isReady: Boolean
            get() = CsInitState.isReady

        /**
         * Runs [consumer] once the SDK is initialized and ready, at once if it already is.
         */
        @JvmStatic
        fun whenReady(consumer: (CsApplicationModule) -> Unit) {
            PendingConsumers.add(consumer)
        }

        /**
         * Starts the SDK with the configuration the host app ships; call it from [Application.onCreate].
         * The core module is created and the modules started on the init coroutine, then the SDK is ready
         * and the consumers that were waiting for it run.
         */
        @JvmStatic
        @Synchronized
        fun init(application: Application, projectConfiguration: JsonConfig.ProjectConfiguration): CsApplicationModule? {
            instance?.let { return it }
            if (!AppContextGuard().isEnabled(application)) {
                logger.w("Not started: ${application.packageName} is not the app's main process")
                return null
            }
            val module = CsApplicationModule(application)
            instance = module
            CsInitState.isInitialized = true
            CsInitState.initScope.launch(CsInitState.ioDispatcher) {
                CoreModule.safeInstance(application).configuration.projectConfiguration = projectConfiguration
                module.startableModules.forEach { it.start(application) }
                module.agentRegistry.agents.forEach { it.start() }
                CsInitState.isReady = true
                module.startTimer.firstMarkTime = module.startTimer.systemClockInstantiable.elapsedRealtime()
                module.telemetryEvents.report(CustomTelemetryEvent("sdk_start_ms", module.startTimer.firstMarkTime - module.startTimer.startTime))
                CsInitState.flushPendingConsumers()
            }
            return module
        }
    }
}
