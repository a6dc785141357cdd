/*
 * Wraps an Android View as a UiNode so a tree walker can descend through views and Compose content
 * alike. Children are rebuilt on every read of the getter, with a fresh ViewUiNode for each child
 * view that shares the same nodesContext. Scroll tracking and exposure exclusion are both looked
 * up per view through ExposureMetrics.exposureHelper.
 */
package com.solraren.android.sdk

import android.view.View
import android.view.ViewGroup

import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher
import com.solraren.android.core.communication.analytics.model.UiNode

internal class ViewUiNode(val nodesContext: UiNodesContext, private val view: View) : UiNode {
    override val children: List<UiNode>
        get() {
            val composeInter = nodesContext.composeInterface
            // Compose root views expose their compose tree first, followed by any classic child views
            if (composeInter != null && composeInter.isComposeRootView(view)) {
                val nodes: MutableList<UiNode> = ArrayList()
                // A Compose root may yield no root node, and then only its classic child views are
                // returned.
                val composeNode = composeInter.getRootUiNode(view)
                if (composeNode != null) {
                    nodes.add(composeNode)
                }
                if (view is ViewGroup) {
                    val childCount = view.childCount
                    for (index in 0 until childCount) {
                        val child = view.getChildAt(index)
                        val viewUiNode = ViewUiNode(nodesContext, child)
                        nodes.add(viewUiNode)
                    }
                }
                return nodes
            }
            if (view is ViewGroup) {
                val childCount = view.childCount
                // The list is sized to childCount up front, since each child adds exactly one
                // entry.
                val nodes: MutableList<UiNode> = ArrayList(childCount)
                for (index in 0 until childCount) {
                    val child = view.getChildAt(index)
                    val viewUiNode = ViewUiNode(nodesContext, child)
                    nodes.add(viewUiNode)
                }
                return nodes
            }
            // Views that are not ViewGroups are leaves with no children.
            return emptyList()
        }

    override val scrollWatcher: ScrollWatcher?
        get() = ExposureMetrics.exposureHelper.scrollWatcherOf(view)

    override val isExcludedFromExposure: Boolean
        get() = ExposureMetrics.exposureHelper.isExcluded(view)
}
