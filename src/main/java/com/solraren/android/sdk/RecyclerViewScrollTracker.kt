package com.solraren.android.sdk

import androidx.recyclerview.widget.RecyclerView
import com.solraren.android.core.utils.Debouncer

/**
 * Tracks RecyclerView scroll.
 *
 * The offsets are accumulated from [RecyclerView.OnScrollListener.onScrolled] and each change is dispatched
 * as a [ScrollUpdate].
 *
 * @property clear Removes the attached [RecyclerView.OnScrollListener] from the view.
 */
internal class RecyclerViewScrollTracker(
    recyclerView: RecyclerView,
    debouncer: Debouncer,
) : ScrollTracker<RecyclerView>(recyclerView, debouncer) {
    /**
     * Offsets are sums of the deltas seen since the listener was added, starting at 0, not read
     * from the view.
     */
    private var scrollX = 0
    private var scrollY = 0

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scrollX += dx
            scrollY += dy

            // Every onScrolled call dispatches an update, including ones with zero deltas.
            dispatch(ScrollUpdate(this@RecyclerViewScrollTracker))
        }
    }

    init {
        // the listener is registered and the first update dispatched on a later pass of the view's message queue
        recyclerView.post {
            recyclerView.addOnScrollListener(scrollListener)

            // First update reports 0,0 as the starting position.
            dispatch(ScrollUpdate(this))
        }
    }

    override fun getViewScrollX() = scrollX

    override fun getViewScrollY() = scrollY

    override fun clear() = forView {
        removeOnScrollListener(scrollListener)
    }
}
