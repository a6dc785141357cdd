/*
 * Searches an activity's window view tree for a view whose class name contains a given string and
 * exposes the match as a gesture target through foundView, with a shared companion instance.
 */
package com.solraren.android.sdk

import android.app.Activity
import android.view.ViewGroup

import com.solraren.android.core.features.logging.Logger

internal class BridgeEventProcessor {
    private val logger = Logger("BridgeEventProcessor")

    private val eventProcessor: EventProcessor = EventProcessor(TouchTargetDetector(ViewFilters.defaultFilter))
    var foundView: PlainGestureTarget? = null
        private set
    var lastViewName: String? = null

    fun findView(activity: Activity, identifier: String) {
        logger.d("findView: $identifier")
        // Cleared first so a missing window or a failed search leaves foundView null instead of an
        // earlier match.
        foundView = null
        val window = activity.window ?: return
        val windowView = window.decorView as ViewGroup

        // Keeps the last visited view whose class name contains the identifier
        val visitor = ViewTreeWalker.ViewVisitor {
            if (it.javaClass.name.contains(identifier)) {
                foundView = PlainGestureTarget(it)
            }
        }

        ViewTreeWalker(visitor, ViewFilters.defaultFilter).walk(windowView)
    }

    companion object {
        var instance: BridgeEventProcessor? = null
    }
}
