package com.solraren.android.core.communication.compose

import android.graphics.Rect
import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher

/**
 * A node of a Compose UI tree: its [id] and [name], its [bounds] on screen, its [parent] node and, for a
 * scrollable node, the [scrollWatcher] that tracks it.
 */
class ViewNode(
    val id: Int,
    val name: String,
    val bounds: Rect,
    val parent: ViewNode?,
    val scrollWatcher: ScrollWatcher?,
) {
    override fun toString(): String = "ViewNode(id=$id, name=$name, bounds=$bounds)"
}
