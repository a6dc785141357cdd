package com.solraren.android.sdk

import android.view.View

/**
 * Removes the frame callback from the view when the waiting coroutine is cancelled.
 */
internal class CancelAnimationCallback(
    private val view: View,
    private val runnable: Runnable,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        view.removeCallbacks(runnable)
    }
}
