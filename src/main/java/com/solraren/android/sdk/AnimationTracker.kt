package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.utils.SystemInstantiable
import com.solraren.android.internal.core.logmonitor.LogMonitor
import java.lang.ref.WeakReference

/**
 * Tracks views to know if an animation is currently running under a given root view.
 */
internal class AnimationTracker(
    private val systemInstantiable: SystemInstantiable,
    private val animationStateChecker: AnimationStateChecker,
    private val animationTelemetrySender: AnimationTelemetrySender,
) {
    private val trackedViews = linkedMapOf<Int, WeakReference<View>>()

    /**
     * Tracks [view], whose animation [isAnimatingUnder] then takes into account
     */
    fun trackView(view: View) {
        trackedViews[systemInstantiable.identityHashCode(view)] = WeakReference(view)
    }

    /**
     * Verifies if [rootView] has any running animation
     */
    fun isAnimatingUnder(rootView: View): Boolean {
        val isAnimating = trackedViews.values.any { reference ->
            val animatingView = reference.get()
            animatingView != null &&
                animationStateChecker.isAnimating(animatingView) &&
                animatingView.rootView == rootView
        }
        if (isAnimating && animationTelemetrySender.longAnimationSession == null) {
            animationTelemetrySender.longAnimationSession = AnimationTelemetrySender.AnimationSession(
                animationTelemetrySender.systemInstantiable.currentTimeMillis(),
            )
        } else if (!isAnimating) {
            animationTelemetrySender.longAnimationSession = null
        }
        animationTelemetrySender.longAnimationSession?.let {
            if (animationTelemetrySender.systemInstantiable.currentTimeMillis() - it.startTimeMillis > 1_000 &&
                !it.reported
            ) {
                LogMonitor.warn(
                    "Session Replay detected long animation",
                    mapOf("srLink" to animationTelemetrySender.srLinkProvider.getSrLink()),
                )
                animationTelemetrySender.longAnimationSession?.reported = true
            }
        }
        return isAnimating
    }

    /**
     * Removes all cleared instances of [WeakReference] from the [trackedViews] map
     */
    fun removeClearedViews() {
        trackedViews.filterValues { it.get() == null }.forEach { (viewHashcode, _) ->
            trackedViews.remove(viewHashcode)
        }
    }
}
