package com.solraren.android.sdk

import android.app.Application
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.solraren.android.core.communication.analytics.model.FingerAction
import com.solraren.android.core.utils.SystemInstantiable
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Classifies the touches of one pointer into gestures: lifted within the touch slop, a tap (a long press when held
 * for the long-press timeout); further, a swipe in its main direction (a flick when as fast as a fling, else a drag).
 * Specializations collect the views under the touch when it starts ([touchX], [touchY] on screen) and fill the
 * gesture's target when it ends.
 */
internal abstract class BaseTracker(
    application: Application,
    private val systemInstantiable: SystemInstantiable,
) {
    private val viewConfiguration = ViewConfiguration.get(application)
    private var touching = false

    var touchX = 0f
        private set
    var touchY = 0f
        private set

    /** The gesture that [event] ends, null while none ends. */
    fun onTouchEvent(event: MotionEvent): GestureResult? {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clearTouchViews()
                touching = true
                touchX = event.rawX
                touchY = event.rawY
                collectTouchViews()
            }
            MotionEvent.ACTION_UP -> if (touching) {
                val result = classify(event.rawX - touchX, event.rawY - touchY, event.eventTime - event.downTime)
                fillGestureResult(result)
                clearTouchViews()
                return result
            }
            MotionEvent.ACTION_CANCEL -> clearTouchViews()
        }
        return null
    }

    private fun classify(dx: Float, dy: Float, durationMs: Long): GestureResult {
        val timestamp = systemInstantiable.currentTimeMillis()
        val distance = hypot(dx, dy)
        if (distance <= viewConfiguration.scaledTouchSlop) {
            val type = if (durationMs >= ViewConfiguration.getLongPressTimeout()) FingerAction.LONG_PRESS else FingerAction.TAP
            return GestureResult(type, 0, timestamp)
        }
        val direction = when {
            abs(dx) > abs(dy) -> if (dx > 0) RIGHT else LEFT
            else -> if (dy > 0) DOWN else UP
        }
        val velocity = distance * 1000 / durationMs.coerceAtLeast(1)
        val type = if (velocity >= viewConfiguration.scaledMinimumFlingVelocity) FingerAction.FLICK else FingerAction.DRAG
        return GestureResult(type, direction, timestamp)
    }

    /** Collects the views under the touch that starts at ([touchX], [touchY]). */
    protected abstract fun collectTouchViews()

    /** Forgets the touch; a gesture whose start was not seen makes no result. */
    open fun clearTouchViews() {
        touching = false
    }

    abstract fun fillGestureResult(gestureResult: GestureResult)

    private companion object {
        const val UP = 1
        const val DOWN = 2
        const val LEFT = 3
        const val RIGHT = 4
    }
}
