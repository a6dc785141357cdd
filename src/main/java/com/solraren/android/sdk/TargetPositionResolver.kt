package com.solraren.android.sdk

/**
 * The position of a gesture on its target for the heatmap, from the touch point on screen ([x], [y] in pixels).
 */
internal interface TargetPositionResolver {
    fun resolveTargetPosition(gestureTarget: GestureTarget, x: Int, y: Int): TargetPosition?
}
