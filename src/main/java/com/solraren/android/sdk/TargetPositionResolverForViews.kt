/*
 * Turns a tap's screen pixel coordinates into dp coordinates, relative either to the root or to
 * the outermost main scroll container among the target's ancestors. It climbs from the target view
 * through its parents collecting scroll watchers and picks the last main one. When that watcher is
 * a ScrollTracker whose view is still alive, the tap is offset by that view's screen position and
 * current scroll.
 */
package com.solraren.android.sdk

import android.view.View

import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.system.DeviceInfo

/**
 * Calculate target position from a detected GestureTarget, using ScrollWatcher if present
 */
internal class TargetPositionResolverForViews(private val deviceInfo: DeviceInfo) : TargetPositionResolver {
    private val logger = Logger("TargetPositionResolverForViews")

    override fun resolveTargetPosition(gestureTarget: GestureTarget, x: Int, y: Int): TargetPosition {
        logger.d("Tap ${gestureTarget.view.javaClass.simpleName}, $x, $y")

        var currentView: View? = gestureTarget.view
        val scrollers = mutableListOf<ScrollWatcher>()

        // The walk stops once a parent is not a View, so scrollers is ordered from the target
        // outward.
        while (currentView != null) {
            val direct = ScrollWatcherLookup.findScrollWatcher(currentView)
            if (direct != null) {
                scrollers.add(direct)
            }
            currentView = currentView.parent as? View
        }
        logger.d("Parent scrollers: ${scrollers.joinToString()}")

        // findLast picks the main scroller farthest from the target, which is the outermost one.
        val mainScroller = scrollers.findLast { it.isMain }

        val mainScrollView = (mainScroller as? ScrollTracker<*>)?.viewRef?.get()

        // Falls back to root coordinates when there is no main scroller, it is not a
        // ScrollTracker, or its view was collected.
        if (mainScroller == null || mainScrollView == null) {
            // There is no need to calculate a scroll container
            val sdpX = deviceInfo.pixelsToDp(x)
            val sdpY = deviceInfo.pixelsToDp(y)
            logger.d("Final pos $sdpX, $sdpY")
            return TargetPosition(
                targetInfo = TargetPosition.TargetInfo(
                    ref = "[root]",
                    position = TargetPosition.PixelPosition(x = sdpX, y = sdpY),
                ),
            )
        } else {
            val mainScrollViewLocation = IntArray(2)
            mainScrollView.getLocationOnScreen(mainScrollViewLocation)

            // Example: a tap at x 500 on a scroll view at screen x 100 that is scrolled by 300
            // gives 700 px in content space before the dp conversion.
            val sdpX = deviceInfo.pixelsToDp(x - mainScrollViewLocation[0] + (mainScroller as ScrollTracker<*>).viewScrollX)
            val sdpY = deviceInfo.pixelsToDp(y - mainScrollViewLocation[1] + (mainScroller as ScrollTracker<*>).viewScrollY)

            logger.d(
                "Final pos $sdpX, $sdpY inside ${mainScrollView.javaClass.simpleName}: pos " +
                    "${mainScrollViewLocation[0]}, ${mainScrollViewLocation[1]} / " +
                    "scroll ${mainScroller.viewScrollX}, ${mainScroller.viewScrollY}",
            )

            return TargetPosition(
                targetInfo = TargetPosition.TargetInfo(
                    ref = "0",
                    position = TargetPosition.PixelPosition(
                        x = sdpX,
                        y = sdpY,
                    ),
                ),
            )
        }
    }
}
