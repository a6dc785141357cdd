package com.solraren.android.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.protobuf.ByteString
import com.solraren.android.core.BuildConfig
import com.solraren.android.core.CoreModule
import com.solraren.android.core.communication.ScreenViewTracker
import com.solraren.android.core.communication.StartableModule
import com.solraren.android.core.communication.sessionreplay.ViewLight
import com.solraren.android.core.features.config.model.QualityLevel
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.core.utils.FileStorageUtil
import com.solraren.android.core.utils.SystemInstantiable
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import com.solraren.proto.srm.v1.SrmPutV1
import com.solraren.proto.srm.v1.staticResource
import java.util.concurrent.Executor
import kotlin.random.Random
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Session replay. While the gates allow it (flag "session_recording", no FORGET_ME), the screen of the resumed
 * activity is captured after layout, at the configured quality's rate (fps), as a [ViewLight] tree whose views
 * get their look (bitmap hash, masking) from [RecyclableViewAppearance]. The first capture of a screen is
 * recorded as a screen view and the insertion of the whole tree, the next ones as the removals and insertions
 * of the views that changed. App foreground and background and crashes are recorded too, all through
 * [EventThrottleFilter] into the proto batch ([recordedEvents]); bitmaps are kept by hash in [SrmFileStorage].
 */
class SessionReplayRecorder : StartableModule {

    private val logger = Logger("SessionReplayRecorder")
    private val systemInstantiable = SystemInstantiable()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(
        SupervisorJob() + Executor { mainHandler.post(it) }.asCoroutineDispatcher() + CoroutineName("SessionReplay")
    )
    private val screenCapturer = ScreenCapturer()
    private val screenViewTracker = ScreenViewTracker()
    private val throttleFilter = EventThrottleFilter(screenViewTracker)
    private val animationStateChecker = AnimationStateChecker()
    private val animationTelemetrySender = AnimationTelemetrySender(systemInstantiable) {
        BuildConfig.SESSION_REPLAY_QUICK_LINK
    }
    private val animationTracker = AnimationTracker(systemInstantiable, animationStateChecker, animationTelemetrySender)
    private val captureCallback = ViewCaptureCallback { view, _ ->
        if (animationStateChecker.isAnimating(view)) animationTracker.trackView(view)
    }

    /** Locked by whoever needs the screen left alone; captures wait for it. */
    internal val snapshotPausingController = SnapshotPausingController()

    private val batch = mutableListOf<SessionRecordingV1.Event>()

    @Volatile
    private var started = false
    private var startTimeMs = 0L
    private lateinit var application: Application
    private lateinit var appearance: RecyclableViewAppearance
    private var storage: SrmFileStorage? = null
    private var activityTracker: CurrentActivityTracker? = null
    private var quality = QualityLevel.MEDIUM
    private var fps = quality.fps
    private var previousCrashHandler: Thread.UncaughtExceptionHandler? = null
    private var crashHandler: Thread.UncaughtExceptionHandler? = null

    private var startedActivities = 0
    private var resumed = false
    private var captureScheduled = false
    private var lastCaptureUptime = 0L
    private var screen: String? = null
    private var previousViews: Map<Long, ViewState> = emptyMap()

    /** What a view's recorded form depends on: a view whose state changes is recorded again. */
    private data class ViewState(
        val parentId: Long,
        val index: Int,
        val x: Float,
        val y: Float,
        val width: Int,
        val height: Int,
        val color: Int,
        val hash: String?,
        val masked: Boolean,
    )

    private val lifecycleCallbacks = object : ActivityCreatedCallback {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
            if (startedActivities++ == 0) record(AppStateEvent(systemInstantiable.currentTimeMillis(), AppState.FOREGROUND))
        }

        override fun onActivityResumed(activity: Activity) {
            resumed = true
            scheduleCapture("resumed")
        }

        override fun onActivityPaused(activity: Activity) {
            resumed = false
        }

        override fun onActivityStopped(activity: Activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                record(AppStateEvent(systemInstantiable.currentTimeMillis(), AppState.BACKGROUND))
            }
        }
    }

    @Synchronized
    override fun start(context: Context) {
        if (started) return
        application = context.applicationContext as Application
        val core = CoreModule.safeInstance(application)
        val preferences = core.preferencesStore
        quality = QualityLevel.entries.getOrNull(preferences.getInt(PreferencesKey.DEVELOPER_SESSION_REPLAY_IMAGE_QUALITY_VALUE, -1))
            ?: QualityLevel.MEDIUM
        fps = preferences.getInt(PreferencesKey.DEVELOPER_SESSION_REPLAY_FPS_VALUE, quality.fps).coerceAtLeast(1)
        appearance = RecyclableViewAppearance(core.deviceInfo)
        storage = SrmFileStorage(FileStorageUtil(), application.filesDir.absolutePath)
        startTimeMs = systemInstantiable.currentTimeMillis()
        started = true
        // the tracker first: the current activity is known when this module hears of it
        activityTracker = CurrentActivityTracker(application)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        previousCrashHandler = previous
        crashHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
            val now = systemInstantiable.currentTimeMillis()
            record(CrashSrEvent(now, Random.nextLong(Long.MAX_VALUE), now - startTimeMs, ERROR_SOURCE))
            previous?.uncaughtException(thread, throwable)
        }.also { Thread.setDefaultUncaughtExceptionHandler(it) }
    }

    @Synchronized
    override fun stop(context: Context) {
        if (!started) return
        started = false
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        activityTracker?.let { application.unregisterActivityLifecycleCallbacks(it) }
        activityTracker = null
        if (Thread.getDefaultUncaughtExceptionHandler() === crashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler)
        }
        resumed = false
        mainHandler.removeCallbacksAndMessages(null)
        scope.coroutineContext.cancelChildren()
        captureScheduled = false
        startedActivities = 0
        forgetScreen()
    }

    /** The session-replay events recorded so far, oldest first. */
    fun recordedEvents(): List<SessionRecordingV1.Event> = synchronized(batch) { batch.toList() }

    /** The bitmaps kept as static resources. */
    fun storedResources(): List<SrmPutV1.StaticResource> = storage?.load().orEmpty()

    private fun isRecordingAllowed(): Boolean {
        val core = CoreModule.instance ?: return false
        val gates = listOf(
            SessionRecordingFlagCheck(SdkConfig(core.configuration.featureFlags)),
            ForgetMeStopCondition(core.preferencesStore),
            ConditionalStopCheck(!started),
        )
        return gates.all { it() == SessionGateResult.EVALUATE }
    }

    private fun record(event: TrackedEvent) {
        if (!isRecordingAllowed()) return
        val proto = event.toProto()
        synchronized(batch) {
            if (!throttleFilter.shouldThrottle(proto.eventCase.number)) batch.add(proto)
        }
    }

    /** Captures the screen once a frame's interval has passed since the last capture, then again while resumed. */
    private fun scheduleCapture(tag: String) {
        if (captureScheduled || !started) return
        captureScheduled = true
        mainHandler.postAtTime({
            lastCaptureUptime = SystemClock.uptimeMillis()
            scope.launch {
                try {
                    capture(tag)
                } finally {
                    captureScheduled = false
                    if (resumed) scheduleCapture("frame")
                }
            }
        }, lastCaptureUptime + 1_000L / fps)
    }

    private suspend fun capture(tag: String) {
        if (!isRecordingAllowed()) {
            // recorded again from a full insertion once allowed
            forgetScreen()
            return
        }
        snapshotPausingController.runExclusive { logger.d("Screen capture paused") }
        val activity = activityTracker?.currentActivity?.get() ?: return
        val host = ViewContext(activity, screenCapturer, quality, CoreModule.safeInstance(application).deviceInfo)
        val root = host.rootView() ?: return
        LayoutAwaiter.awaitLayout(root)
        while (animationTracker.isAnimatingUnder(root) && animationTelemetrySender.longAnimationSession?.reported != true) {
            LayoutAwaiter.awaitPostOnAnimation(root)
        }
        val snapshot = ViewCaptureCoroutine(host, ViewIteratorOutcome.CONTINUE, captureCallback, tag).run() ?: return
        animationTracker.removeClearedViews()
        appearance.onScreenCaptured(snapshot.root, snapshot.result)
        storeResources(snapshot.root)
        recordMutations(snapshot)
    }

    private fun storeResources(light: ViewLight) {
        val bytes = light.encodedBitmap
        val hash = light.viewBitmapHash
        if (bytes != null && hash != null) {
            storage?.store(staticResource {
                this.hash = hash
                resource = ByteString.copyFrom(bytes)
                format = SrmPutV1.StaticResource.DataFormat.DATA_FORMAT_RAW
                encodingType = SrmPutV1.StaticResource.EncodingType.ENCODING_TYPE_IDENTITY
                contentType = "image/png"
            })
        }
        light.children.forEach { storeResources(it) }
    }

    private fun recordMutations(snapshot: ViewSnapshot) {
        val now = snapshot.result.timestampMs
        val views = HashMap<Long, ViewState>()
        collectStates(snapshot.root, -1L, -1, views)
        if (snapshot.coordinates != screen) {
            screen = snapshot.coordinates
            screenViewTracker.screenNumber++
            record(ScreenEnteredEvent(now))
            record(InsertionEvent(now, -1L, -1, snapshot.root))
        } else {
            // views gone from a parent that stays as it was; the others go with their parent
            for ((id, state) in previousViews) {
                if (id !in views && views[state.parentId] == previousViews[state.parentId]) {
                    record(RemovalMutationEvent(now, id))
                }
            }
            recordChanges(snapshot.root, -1L, -1, views, now)
        }
        previousViews = views
        logger.d("Captured ${snapshot.coordinates} (${snapshot.eligibility})")
    }

    private fun collectStates(light: ViewLight, parentId: Long, index: Int, views: MutableMap<Long, ViewState>) {
        views[light.id] = ViewState(
            parentId, index, light.posX, light.posY, light.width, light.height,
            if (light.viewBitmapHash == null) light.backgroundColor else 0, light.viewBitmapHash, light.isMasked,
        )
        light.children.forEachIndexed { i, child -> collectStates(child, light.id, i, views) }
    }

    /** A view whose state changed is removed and inserted again, with its children. */
    private fun recordChanges(light: ViewLight, parentId: Long, index: Int, views: Map<Long, ViewState>, now: Long) {
        val before = previousViews[light.id]
        if (before == views[light.id]) {
            light.children.forEachIndexed { i, child -> recordChanges(child, light.id, i, views, now) }
            return
        }
        if (before != null) record(RemovalMutationEvent(now, light.id))
        record(InsertionEvent(now, parentId, index, light))
    }

    private fun forgetScreen() {
        screen = null
        previousViews = emptyMap()
    }

    private companion object {
        const val ERROR_SOURCE = "android"
    }
}
