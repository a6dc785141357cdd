package com.solraren.android.sdk

import android.view.View
import android.view.ViewGroup
import androidx.core.util.Predicate

/**
 * Visits a view tree, parents before children, skipping the views that don't pass the [filter] with their descendants.
 */
internal class ViewTreeWalker(
    private val visitor: ViewVisitor,
    private val filter: Predicate<View>,
) {

    fun interface ViewVisitor {
        fun visit(view: View)
    }

    fun walk(view: View) {
        if (!filter.test(view)) return
        visitor.visit(view)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
    }
}
