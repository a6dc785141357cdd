/*
 * Finds what a touch landed on by using views. collectTouchViews asks the detector for the views
 * under the touch point. fillGestureResult hands that registry to the result and, when the finder
 * picks a target, stores the resolved target and its extra data. clearTouchViews unlinks the
 * registry's wrapper chain. Gesture type 6 also gets a heatmap when a renderer exists and the
 * heatmap flag is on. Collect must run before fill, since targetViews stays null until then and
 * fill does nothing.
 */
package com.solraren.android.sdk

import android.app.Application
import android.view.View
import com.solraren.android.core.CoreModule
import com.solraren.android.core.communication.compose.ComposeInterface
import com.solraren.android.core.features.config.isFeatureFlagEnabled
import com.solraren.android.core.utils.SystemInstantiable

internal class ViewGestureTracker(
    application: Application,
    private val touchTargetDetector: TouchTargetDetector,
    systemInstantiable: SystemInstantiable,
    composeInterfaceProvider: ComposeProvider<ComposeInterface>,
    private val heatmapRenderer: HeatmapRenderer?,
) : BaseTracker(
        application = application,
        systemInstantiable = systemInstantiable,
    ) {
    private val gestureTargetFinder: GestureTargetFinder =
        GestureTargetFinder(
            arrayOf(
                ComposeTargetStrategy(composeInterfaceProvider),
                ViewTargetStrategy(),
            ),
        )
    private val gestureTargetResolver = GestureTargetResolver()
    private var targetViews: ViewRegistry<View>? = null

    override fun collectTouchViews() {
        targetViews = touchTargetDetector.detect(touchX, touchY)
    }

    override fun clearTouchViews() {
        super.clearTouchViews()

        // Walks the singly linked wrapper chain, emptying each node's views and dropping its
        // target and link, then resets head and tail. nextWrapper is read first because
        // wrapper.next is set to null inside the loop.
        targetViews?.let {
            var wrapper = it.head
            while (wrapper != null) {
                val nextWrapper = wrapper.next
                wrapper.views.clear()
                wrapper.target = null
                wrapper.next = null
                wrapper = nextWrapper
            }
            it.head = null
            it.tail = null
        }
    }

    override fun fillGestureResult(gestureResult: GestureResult) {
        targetViews?.let { targetViews ->
            gestureResult.viewRegistry = targetViews
            val target =
                gestureTargetFinder.find(
                    TargetQuery(targetViews, touchX, touchY),
                )

            // Without a target, the result keeps only the registry, and its target, extra and
            // heatmap are left untouched.
            if (target == null) {
                return
            }

            if (gestureResult.type == 6) {
                fillHeatmap(gestureResult, target, touchX, touchY)
            }

            gestureResult.target = gestureTargetResolver.resolve(target)
            gestureResult.extra = target.extra
        }
    }

    private fun fillHeatmap(
        gestureResult: GestureResult,
        bestTarget: BestTarget,
        touchX: Float,
        touchY: Float,
    ) {
        if (heatmapRenderer != null && CoreModule.instance.isFeatureFlagEnabled("heatmap")) {
            val heatmap = heatmapRenderer.render(bestTarget, touchX, touchY)
            gestureResult.heatmap = heatmap
        }
    }
}
