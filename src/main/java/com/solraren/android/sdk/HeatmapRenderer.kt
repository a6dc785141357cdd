package com.solraren.android.sdk

import com.solraren.android.core.system.DeviceInfo

/**
 * The heatmap position of a tap on its target: by [ComposeTargetPositionResolver] for a Compose node, else by
 * [TargetPositionResolverForViews].
 */
internal class HeatmapRenderer(deviceInfo: DeviceInfo) {

    private val viewsResolver = TargetPositionResolverForViews(deviceInfo)
    private val composeResolver = ComposeTargetPositionResolver(deviceInfo)

    fun render(bestTarget: BestTarget, touchX: Float, touchY: Float): TargetPosition? {
        val target = bestTarget.target
        val resolver = if (target.payload is ComposeGestureTarget) composeResolver else viewsResolver
        return resolver.resolveTargetPosition(target, touchX.toInt(), touchY.toInt())
    }
}
