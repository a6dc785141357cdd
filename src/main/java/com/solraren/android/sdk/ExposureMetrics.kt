package com.solraren.android.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.solraren.android.core.communication.StartableModule
import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.utils.Debouncer
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal object ExposureMetrics {
    val exposureHelper = ExposureHelper()
}

/**
 * Scroll and exposure tracking: while started, the scroll containers (RecyclerView, ScrollView, ...) of each screen
 * shown are watched, the first one by level being the main one; each scroll becomes a scroll event with the items it
 * made visible. [scrollToItem] scrolls the main container of the shown screen to an item.
 * Views are touched on the main thread only.
 */
internal class ExposureHelper : StartableModule, ActivityCreatedCallback {

    private val logger = Logger("ExposureHelper")
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(
        SupervisorJob() + Executor { mainHandler.post(it) }.asCoroutineDispatcher() + CoroutineName("ScrollTracking")
    )
    private val watchers = WeakHashMap<View, ScrollWatcher>()
    private val handlers = WeakHashMap<View, RecyclerScrollHandler>()
    private val controllers = WeakHashMap<View, ScrollController>()
    private val layoutListeners = WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener>()
    private var application: Application? = null

    fun scrollWatcherOf(view: View): ScrollWatcher? = watchers[view]

    /** A view not shown, or of no size, is out of the exposure. */
    fun isExcluded(view: View): Boolean = !view.isShown || view.width == 0 || view.height == 0

    override fun start(context: Context) {
        application = (context.applicationContext as Application).also { it.registerActivityLifecycleCallbacks(this) }
        CurrentActivityTracker.instance?.currentActivity?.get()?.let { mainHandler.post { watch(it) } }
    }

    override fun stop(context: Context) {
        application?.unregisterActivityLifecycleCallbacks(this)
        application = null
        if (Looper.myLooper() == Looper.getMainLooper()) unwatchAll() else mainHandler.post(::unwatchAll)
    }

    private fun unwatchAll() {
        layoutListeners.forEach { (root, listener) -> root.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
        layoutListeners.clear()
        watchers.values.forEach { it.clear() }
        watchers.clear()
        handlers.clear()
        controllers.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) = watch(activity)

    /**
     * Scrolls the main scroll container of the shown screen page by page until the item [itemId] shows;
     * [callback] gets the outcome on the main thread.
     */
    fun scrollToItem(itemId: Long, callback: (Result<ScrollSearchOutcome>) -> Unit) {
        scope.launch {
            callback(runCatching {
                val activity = checkNotNull(CurrentActivityTracker.instance?.currentActivity?.get()) { "No screen shown" }
                val container = checkNotNull(containersByLevel(activity.window.decorView).firstOrNull()) {
                    "No scroll container on ${activity.javaClass.simpleName}"
                }
                controllers.getOrPut(container) {
                    ScrollController(handlerOf(container), ScrollRecordingCoordinator(ScrollRecorder(), SnapshotPausingController()))
                }.search(ScrollTarget.of(container, itemId))
            })
        }
    }

    private fun watch(activity: Activity) {
        val root = activity.window?.decorView ?: return
        if (layoutListeners.containsKey(root)) return
        val rootRef = WeakReference(root)
        val listener = ViewTreeObserver.OnGlobalLayoutListener { rootRef.get()?.let(::attach) }
        layoutListeners[root] = listener
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        attach(root)
    }

    /** Watches the containers under [root] not watched yet. */
    private fun attach(root: View) {
        containersByLevel(root).forEachIndexed { index, container ->
            val watcher = watchers.getOrPut(container) { track(container) }
            watcher.setMain(index == 0)
        }
    }

    private fun track(container: ViewGroup): ScrollWatcher {
        val debouncer = Debouncer(SCROLL_DEBOUNCE_MS)
        val watcher = if (container is RecyclerView) {
            RecyclerViewScrollTracker(container, debouncer)
        } else {
            ScrollViewTracker(container, debouncer)
        }
        val handler = handlerOf(container)
        logger.d("Watching ${handler.containerName}")
        watcher.setOnScrollListener { scrollX, scrollY, durationMs ->
            ScrollRequestHandler.newBuilder()?.let { event ->
                event.scrollX = scrollX
                event.scrollY = scrollY
                event.durationMs = durationMs
                handler.dispatchEvent(event)
            }
        }
        return watcher
    }

    private fun handlerOf(container: ViewGroup) = handlers.getOrPut(container) { RecyclerScrollHandler(container) }

    private fun containersByLevel(root: View): List<ViewGroup> = buildList {
        val queue = ArrayDeque(listOf(root))
        while (queue.isNotEmpty()) {
            val view = queue.removeFirst()
            if (view is RecyclerView || view is ScrollView || view is HorizontalScrollView || view is NestedScrollView) {
                add(view as ViewGroup)
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) queue.add(view.getChildAt(index))
            }
        }
    }

    private companion object {
        const val SCROLL_DEBOUNCE_MS = 300L
    }
}
