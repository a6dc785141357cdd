package com.solraren.android.sdk

import android.view.View

/**
 * The target of a gesture among views: the deepest clickable or long clickable view under the touch, else the deepest
 * view, unresponsive.
 */
internal class ViewTargetStrategy : GestureTargetFinder.Strategy {

    override fun find(views: List<View>, x: Float, y: Float): GestureTarget? {
        views.lastOrNull { it.isClickable || it.isLongClickable }?.let { return GestureTarget(it, GestureTarget.emptyPayload, false) }
        return views.lastOrNull()?.let { GestureTarget(it, GestureTarget.emptyPayload, true) }
    }
}
