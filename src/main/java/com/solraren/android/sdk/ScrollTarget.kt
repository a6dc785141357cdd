package com.solraren.android.sdk

import android.view.View
import java.lang.ref.WeakReference

/**
 * An item to find by scrolling its container page by page: towards the top, the bottom or sideways.
 */
internal sealed class ScrollTarget(container: View, val itemId: Long) {

    private val containerRef = WeakReference(container)

    /** The container to scroll; fails once it is gone. */
    fun view(): View = checkNotNull(containerRef.get()) { "The scroll container of item $itemId is gone" }

    class Top(container: View, itemId: Long) : ScrollTarget(container, itemId)

    class Bottom(container: View, itemId: Long) : ScrollTarget(container, itemId)

    class Horizontal(container: View, itemId: Long) : ScrollTarget(container, itemId)

    companion object {
        /** Searches down a vertical container (up when it is at its end), else sideways. */
        fun of(container: View, itemId: Long): ScrollTarget = when {
            container.canScrollVertically(1) -> Bottom(container, itemId)
            container.canScrollVertically(-1) -> Top(container, itemId)
            else -> Horizontal(container, itemId)
        }
    }
}
