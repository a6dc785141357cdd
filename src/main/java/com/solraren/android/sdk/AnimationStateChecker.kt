package com.solraren.android.sdk

import android.view.View

/**
 * Tells whether a view runs an animation.
 */
internal class AnimationStateChecker {
    fun isAnimating(view: View): Boolean = view.animation?.let { it.hasStarted() && !it.hasEnded() } == true
}
