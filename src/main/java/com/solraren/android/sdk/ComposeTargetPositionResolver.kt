/*
 * Turns a tap on a Compose gesture target into a dp position relative to the outermost main scroll
 * container, and only does so when both the "heatmap" and "heatmap_compose" flags are enabled. It
 * walks from the tapped node up through its parents and collects every node that has a scroll
 * watcher. From those it takes the main one nearest the root, subtracts that node's top-left
 * bounds from the tap, adds the node's scroll offset, and converts the result from pixels to dp.
 * It returns null when a flag is off, the payload is not a ComposeGestureTarget, the node is
 * missing, or no main scroller is found.
 */
package com.solraren.android.sdk

import com.solraren.android.core.CoreModule
import com.solraren.android.core.communication.compose.ViewNode
import com.solraren.android.core.features.config.ConfigurationExtensions
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.system.DeviceInfo
import com.solraren.android.sdk.TargetPosition.PixelPosition
import com.solraren.android.sdk.TargetPosition.TargetInfo

/**
 * This class implements the TargetPositionResolver interface.
 */
internal class ComposeTargetPositionResolver(
    private val deviceInfo: DeviceInfo
) : TargetPositionResolver {

    private val logger = Logger("TargetPositionResolverCompose")

    override fun resolveTargetPosition(gestureTarget: GestureTarget, x: Int, y: Int): TargetPosition? {
        // Both flags are required; if either one is off, the method falls through to the final
        // null.
        if(ConfigurationExtensions.isFeatureFlagEnabled(CoreModule.instance, "heatmap") &&
            ConfigurationExtensions.isFeatureFlagEnabled(CoreModule.instance, "heatmap_compose")) {
            logger.d("Tap ${gestureTarget.view::class.java.simpleName}, $x, $y")

            // The safe cast yields null for non-Compose payloads, which makes the whole lookup
            // return null.
            val target = gestureTarget.payload as? ComposeGestureTarget

            return target?.node?.let { targetNode ->
                // Compute parent scrollers
                val parentScrollers = mutableListOf<ViewNode>()
                // The list fills from the tapped node upward, so its first entry is the innermost
                // scroller and its last entry is the one nearest the root.
                var p: ViewNode? = targetNode
                while (p != null) {
                    val scrollWatcher = p.scrollWatcher
                    if (scrollWatcher != null) {
                        parentScrollers.add(p)
                    }
                    p = p.parent
                }
                logger.d("Parent Compose scrollers: ${parentScrollers.joinToString()}")

                // lastOrNull therefore picks the outermost main scroller. For example, with x=300,
                // bounds.left=100 and viewScrollX=50, finalX is 300-100+50=250 px before the dp
                // conversion.
                parentScrollers.lastOrNull { it.scrollWatcher?.isMain == true }?.let { startNode ->
                    val baseX = startNode.bounds.left
                    val baseY = startNode.bounds.top
                    val scrollX = startNode.scrollWatcher?.viewScrollX ?: 0
                    val scrollY = startNode.scrollWatcher?.viewScrollY ?: 0
                    val finalX = x - baseX + scrollX
                    val finalY = y - baseY + scrollY
                    val finalXdp: Int = deviceInfo.pixelsToDp(finalX)
                    val finalYdp: Int = deviceInfo.pixelsToDp(finalY)
                    logger.d("Final pos $finalXdp, $finalYdp inside ${startNode.id} / ${startNode.name}: pos $baseX, $baseY / scroll $scrollX, $scrollY")

                    val positionInfo = PixelPosition(finalXdp, finalYdp)
                    // The target id is always "0" here; only the position differs between taps.
                    val targetInfo = TargetInfo("0", positionInfo)
                    TargetPosition(targetInfo)
                }

            }
        }
        // Reached only when a flag is disabled; with both flags on, the earlier return exits even
        // when its result is null.
        return null
    }
}
