package com.solraren.android.sdk

import android.view.View
import androidx.core.view.ViewCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal object LayoutAwaiter {

    /**
     * Suspends until the next animation frame of [view] (i.e. `postOnAnimation`).
     */
    suspend fun awaitPostOnAnimation(view: View) {
        suspendCancellableCoroutine { cont ->
            val runnable = AnimationFrameRunnable(cont)
            cont.invokeOnCancellation(CancelAnimationCallback(view, runnable))
            view.postOnAnimation(runnable)
        }
    }

    suspend fun awaitLayout(view: View) {
        // When there is nothing running to lay out, the layout is already available - return synchronously.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) return

        // Otherwise suspend until the next layout pass.
        suspendCancellableCoroutine { cont ->
            val listener = object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    cont.resume(Unit)
                }
            }

            // On cancellation, remove the listener to avoid leaks
            cont.invokeOnCancellation { view.removeOnLayoutChangeListener(listener) }

            view.addOnLayoutChangeListener(listener)
        }
    }
}
