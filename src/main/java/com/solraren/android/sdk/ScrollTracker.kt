package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher
import com.solraren.android.core.utils.Debouncer
import java.lang.ref.WeakReference

/**
 * A [ScrollWatcher] of one scrolling view, held weakly in [viewRef].
 */
internal abstract class ScrollTracker<V : View>(
    view: V,
    debouncer: Debouncer,
) : ScrollWatcher(debouncer) {

    val viewRef: WeakReference<V> = WeakReference(view)

    /**
     * Runs [block] on the tracked view while it is alive.
     */
    fun forView(block: V.() -> Unit) {
        viewRef.get()?.block()
    }

    /**
     * Hands a change of the scroll position to the scroll listener.
     */
    fun dispatch(update: ScrollUpdate) {
        update.watcher.notifyScrollListener()
    }
}
