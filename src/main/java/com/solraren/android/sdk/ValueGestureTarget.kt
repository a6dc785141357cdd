/*
 * Builds the gesture target path once, at construction: the formatted container view, then the
 * node's ViewNodePathBuilder tree, joined by ">". All instances share one formatter.
 */
package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.communication.compose.ViewNode

internal class ValueGestureTarget(
    containerView: View,
    view: ViewNode,
) : ViewPathProvider {
    override val resolvedPath: String
    override val nullMarker: String
        get() = "null"

    init {
        val viewTree = mutableListOf<String>()
        ViewNodePathBuilder.build(view, viewTree)
        resolvedPath = arrayOf(
            formatter.format(containerView),
            viewTree.joinToString(">"),
        ).joinToString(">")
    }

    companion object {
        val formatter = ViewPathFormatter(ViewIdentifierResolver())
    }
}
