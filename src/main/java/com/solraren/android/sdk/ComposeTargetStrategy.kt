package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.communication.compose.ComposeInterface

/**
 * The target of a gesture in Compose: the node under the touch in the deepest Compose root view under it. Nothing
 * without the Compose support.
 */
internal class ComposeTargetStrategy(
    private val composeInterfaceProvider: ComposeProvider<ComposeInterface>,
) : GestureTargetFinder.Strategy {

    override fun find(views: List<View>, x: Float, y: Float): GestureTarget? {
        val compose = composeInterfaceProvider.instance ?: return null
        val root = views.lastOrNull { compose.isComposeRootView(it) } ?: return null
        val node = compose.findTargetNode(root, x.toInt(), y.toInt()) ?: return null
        return GestureTarget(root, ComposeGestureTarget(node), false)
    }
}
