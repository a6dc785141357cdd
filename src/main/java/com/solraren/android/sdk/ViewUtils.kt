package com.solraren.android.sdk

import android.view.View
import android.view.ViewGroup
import com.solraren.android.core.features.logging.Logger

/**
 * Lookups in a view tree for the screen paths ([PathGenerator]).
 */
internal class ViewUtils {

    val logger = Logger("ViewUtils")

    /**
     * The visible child of [parent] that covers the largest area, null when none covers any.
     */
    fun findBiggestChild(parent: ViewGroup): View? {
        var biggest: View? = null
        var biggestArea = 0L
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val area = child.width.toLong() * child.height
            if (child.visibility == View.VISIBLE && area > biggestArea) {
                biggest = child
                biggestArea = area
            }
        }
        return biggest
    }
}
