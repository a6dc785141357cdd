/*
 * Breadth-first walk over a UiNode tree that visits the receiver first and then each level in
 * turn.
 */
package com.solraren.android.core.communication.analytics.model

internal fun UiNode.findNodesByLevel(filter: (UiNode) -> Boolean): List<UiNode> =
    buildList {
        iterateByLevel(
            accumulator = { add(it) },
            filter = filter,
        )
    }

internal fun UiNode.iterateByLevel(
    accumulator: (UiNode) -> Unit,
    filter: (UiNode) -> Boolean,
) {
    // The receiver is always visited first, so a node with no children yields at most itself.
    val queue = mutableListOf(this)
    do {
        val current = queue.removeAt(0)
        if (filter(current)) {
            accumulator(current)
        }
        // Children are queued even when their parent fails the filter, so matching descendants are
        // still found.
        queue.addAll(current.children)
    } while (queue.isNotEmpty())
}
