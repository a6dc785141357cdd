/*
 * Performs one scroll toward a target, storing the starting position and offset on the shared
 * controller before animating; failures go to the controller's error handler.
 */
package com.solraren.android.sdk

import android.graphics.Point
import com.solraren.android.core.features.logging.Logger
import java.lang.ref.WeakReference
import kotlinx.coroutines.yield

internal class ScrollToTargetAction(
    private val controller: ScrollController,
    private val target: ScrollTarget,
) {
    suspend fun run(): Result<Unit> {
        return runCatching {
            controller.scrollingState.active.set(false)

            val view = target.view()
            val initialPoint = Point(view.scrollX, view.scrollY)
            controller.snapshot = ScrollSnapshot.Origin(WeakReference(view), initialPoint)
            controller.offsetResult = controller.calculator.calculate(target)

            val targetView = target.view()
            // Top or Bottom keep x at 0 and take the view's current scrollY, and Horizontal keeps
            // y at 0; for example, scrollX 40 and scrollY 120 on Top give (0, 120).
            val targetCoordinate = when (target) {
                is ScrollTarget.Bottom, is ScrollTarget.Top -> Point(0, targetView.scrollY)
                is ScrollTarget.Horizontal -> Point(targetView.scrollX, 0)
            }
            // A negative coordinate logs a message and leaves the block early, so run still
            // returns success without animating.
            if (targetCoordinate.x < 0 || targetCoordinate.y < 0) {
                Logger().d("Unable to determine target scroll coordinates")
                return@runCatching
            }

            controller.animateScroll(targetCoordinate, target)
        }.onFailure { error ->
            yield()
            controller.errorHandler.report(error)
        }
    }
}
