package com.solraren.android.sdk

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solraren.android.core.features.logging.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Scrolls one container page by page until an item shows ([search]): each page passed is recorded
 * ([ScrollRecordingCoordinator]) and reported as a scroll event with the items it made visible.
 * Runs on the main thread.
 */
internal class ScrollController(
    override val recyclerScrollHandler: RecyclerScrollHandler,
    override val scrollCoordinator: ScrollRecordingCoordinator,
    private val config: ScrollConfig = ScrollConfig(),
) : ScrollHost {

    /** [active] while pages are scrolled; cleared to stop. */
    class ScrollingState {
        val active = AtomicBoolean(false)
    }

    /** The scroll of one page: the container's inner size towards the target. */
    object PageCalculator {
        fun calculate(target: ScrollTarget): Point {
            val view = target.view()
            val height = view.height - view.paddingTop - view.paddingBottom
            val width = view.width - view.paddingLeft - view.paddingRight
            return when (target) {
                is ScrollTarget.Top -> Point(0, -height)
                is ScrollTarget.Bottom -> Point(0, height)
                is ScrollTarget.Horizontal -> Point(if (view.canScrollHorizontally(1)) width else -width, 0)
            }
        }
    }

    /** Reports a failed search and ends it with the error. */
    inner class ErrorHandler {
        fun report(error: Throwable) {
            ErrorReporter.report(logger, "Scroll to target failed", error)
            takeResumer()?.resumeWithError(error.message ?: error.toString())
        }
    }

    private val logger = Logger("ScrollController")

    val scrollingState = ScrollingState()

    var snapshot: ScrollSnapshot = ScrollSnapshot.EmptyScrollData

    var offsetResult: Point? = null

    val calculator = PageCalculator

    val errorHandler = ErrorHandler()

    private var resumer: ScrollSearchResumer? = null

    private val searching = Mutex()

    /**
     * Scrolls the target's container page by page until its item shows, the container ends or
     * [ScrollConfig.maxPages] pages passed; fails when the container is gone.
     */
    suspend fun search(target: ScrollTarget): ScrollSearchOutcome {
        // a search in progress stops at its next page; this one starts when it ended
        scrollingState.active.set(false)
        return searching.withLock {
            coroutineScope {
                val outcome = async(start = CoroutineStart.UNDISPATCHED) {
                    suspendCancellableCoroutine<ScrollSearchOutcome> { resumer = ScrollSearchResumer(it) }
                }
                ScrollToTargetAction(this@ScrollController, target).run()
                // the action ended without scrolling: nothing found
                takeResumer()?.resumeWithResult(ScrollSearchResult(false, 0))
                outcome.await()
            }
        }
    }

    /**
     * Scrolls page by page from [start] (the container's position) and ends the search with what was found.
     */
    suspend fun animateScroll(start: Point, target: ScrollTarget) {
        val view = target.view()
        val step = offsetResult ?: return
        val recorder = scrollCoordinator.scrollRecorder
        var found = false
        scrollingState.active.set(true)
        scrollCoordinator.snapshotPausingController.mutex.withLock {
            recorder.reset()
            val position = Point(start)
            val seen = HashSet<Long>()
            while (true) {
                val items = recyclerScrollHandler.visibleItems()
                snapshot = pageSnapshot(view, recorder.pages.size, position, items, seen)
                recorder.record(snapshot)
                found = items.any { it.id == target.itemId }
                val canScroll = if (step.y != 0) view.canScrollVertically(step.y) else view.canScrollHorizontally(step.x)
                if (found || !canScroll || recorder.pages.size > config.maxPages || !scrollingState.active.get()) break
                val before = view.scrollOffset()
                view.scrollBy(step.x, step.y)
                LayoutAwaiter.awaitLayout(view)
                val after = view.scrollOffset()
                position.offset(after.x - before.x, after.y - before.y)
                ScrollRequestHandler.newBuilder()?.let { event ->
                    event.scrollX = after.x - before.x
                    event.scrollY = after.y - before.y
                    PageEventCoroutine(this, event).scroll()
                }
            }
        }
        scrollingState.active.set(false)
        logger.d("Item ${target.itemId} ${if (found) "found" else "not found"} after ${recorder.pages.size - 1} pages")
        takeResumer()?.resumeWithResult(ScrollSearchResult(found, recorder.pages.size - 1))
    }

    private fun takeResumer() = resumer.also { resumer = null }

    private fun pageSnapshot(
        view: View,
        page: Int,
        position: Point,
        items: List<RecyclerScrollHandler.ItemInfo>,
        seen: MutableSet<Long>,
    ): ScrollSnapshot {
        val id = "${recyclerScrollHandler.containerName}:$page"
        val containerRect = Rect().also { view.getGlobalVisibleRect(it) }
        if (view !is RecyclerView) {
            return ScrollSnapshot.ScrollView(id, Point(position), containerRect, page, page + 1, config)
        }
        val newIndices = items.indices.filter { seen.add(items[it].id) }
        return ScrollSnapshot.RecyclerView(
            snapshotId = id,
            itemRectangles = items.map { it.rect },
            itemViews = items.map { it.view },
            scrollContainerRect = containerRect,
            snapshotIndices = newIndices,
            numberOfSnapshots = page + 1,
            numberOfProcessedItems = seen.size,
            config = config,
            pageRect = Rect(position.x, position.y, position.x + view.width, position.y + view.height),
        )
    }

    private fun View.scrollOffset(): Point =
        if (this is RecyclerView) Point(computeHorizontalScrollOffset(), computeVerticalScrollOffset()) else Point(scrollX, scrollY)
}
