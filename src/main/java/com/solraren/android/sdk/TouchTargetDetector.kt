/*
 * Finds which views of the foreground activity's window lie under a screen point. detect gets the
 * activity from CurrentActivityTracker.instance and walks each child of its decor view with a
 * ViewTreeWalker. The walker collects the views that pass both the filter and a hit test, and
 * detect returns them as one registry entry.
 */
package com.solraren.android.sdk

import android.view.View
import android.view.ViewGroup
import androidx.core.util.Predicate

internal class TouchTargetDetector internal constructor(private val viewFilter: Predicate<View>) {

    /**
     * The views of the shown activity's window under the point ([x], [y] on screen) that pass the filter, parents
     * before children.
     */
    fun detect(x: Float, y: Float): ViewRegistry<View> {
        val registry = ViewRegistry<View>()
        // An absent tracker, no resumed activity, or a decor view that is not yet created or not a
        // ViewGroup each yield an empty registry.
        val root = CurrentActivityTracker.instance?.currentActivity?.get()?.window?.peekDecorView() as? ViewGroup ?: return registry
        val entry = ViewRegistry.Entry<View>(root)
        val walker = ViewTreeWalker({ entry.views.add(it) }, { viewFilter.test(it) && it.isUnder(x, y) })
        // The decor view itself is never tested; only its children are walked.
        for (index in 0 until root.childCount) walker.walk(root.getChildAt(index))
        // An entry is added only when something was hit, so a miss returns an empty registry.
        if (entry.views.isNotEmpty()) registry.add(entry)
        return registry
    }

    private fun View.isUnder(x: Float, y: Float): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        // Bounds are half-open in screen pixels: a view at left 100 with width 50 covers x from
        // 100 up to, but not including, 150.
        return x >= location[0] && x < location[0] + width && y >= location[1] && y < location[1] + height
    }
}
