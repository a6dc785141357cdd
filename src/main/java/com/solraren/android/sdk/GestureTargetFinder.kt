package com.solraren.android.sdk

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** The views under a touch at ([x], [y]) on screen. */
internal class TargetQuery(val registry: ViewRegistry<View>, val x: Float, val y: Float)

/** The target of a gesture, with its label ([extra]: its text or content description). */
internal class BestTarget(val target: GestureTarget) {
    val extra: String? = ((target.view as? TextView)?.text ?: target.view.contentDescription)?.toString()
}

/**
 * Finds the target of a gesture: in each window under the touch, the first strategy that finds one gives it; the
 * target of the topmost window wins.
 */
internal class GestureTargetFinder(private val strategies: Array<out Strategy>) {

    fun interface Strategy {
        /** The target among the [views] under the touch at ([x], [y]), parents before children; null when none. */
        fun find(views: List<View>, x: Float, y: Float): GestureTarget?
    }

    fun find(query: TargetQuery): BestTarget? {
        val found = Ref.ObjectRef<GestureTarget?>()
        var next = query.registry.head
        while (next != null) {
            val entry = next
            entry.target = strategies.firstNotNullOfOrNull { it.find(entry.views, query.x, query.y) }
            entry.target?.let { ParentViewCapture(entry, found).invoke(entry.views.first(), it) }
            next = entry.next
        }
        return found.element?.let(::BestTarget)
    }
}
