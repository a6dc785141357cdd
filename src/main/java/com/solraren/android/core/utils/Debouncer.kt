package com.solraren.android.core.utils

import android.os.Handler
import android.os.Looper

/**
 * Runs only the last action given within [delayMs], on the main thread.
 */
class Debouncer(
    private val delayMs: Long,
    private val handler: Handler = Handler(Looper.getMainLooper()),
) {
    private var pending: Runnable? = null

    fun run(action: () -> Unit) {
        pending?.let { handler.removeCallbacks(it) }
        pending = Runnable {
            pending = null
            action()
        }.also { handler.postDelayed(it, delayMs) }
    }
}
