package com.solraren.android.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Resumes [continuation] when the view runs it on its next animation frame.
 */
internal class AnimationFrameRunnable(private val continuation: CancellableContinuation<Unit>) : Runnable {
    override fun run() {
        continuation.resume(Unit)
    }
}
