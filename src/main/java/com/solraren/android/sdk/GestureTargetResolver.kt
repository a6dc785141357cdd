package com.solraren.android.sdk

/**
 * The path of a gesture's target: a Compose node's path under its root view ([ValueGestureTarget]), else the view's.
 */
internal class GestureTargetResolver {

    fun resolve(bestTarget: BestTarget): ViewPathProvider {
        val target = bestTarget.target
        val payload = target.payload
        if (payload is ComposeGestureTarget) return ValueGestureTarget(target.view, payload.node)
        return object : ViewPathProvider {
            override val resolvedPath = ValueGestureTarget.formatter.format(target.view)
            override val nullMarker = "null"
        }
    }
}
