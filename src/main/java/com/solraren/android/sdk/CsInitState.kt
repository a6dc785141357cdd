/*
 * Process-wide initialization state: two flags, a serial IO dispatcher, a named coroutine scope
 * and a logger shared by the init code.
 */
package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal object CsInitState {

    var isInitialized = false
    var isReady = false
    /**
     * limitedParallelism(1) lets at most one task run on this dispatcher at a time.
     */
    val ioDispatcher = Dispatchers.IO.limitedParallelism(1)
    val initScope = CoroutineScope(CoroutineName("CsInitCoroutine"))
    val logger = Logger()

    /**
     * Flushes pending consumers only once both flags are true, so call it again after setting
     * either flag.
     */
    fun flushPendingConsumers() {
        if (isInitialized && isReady) {
            PendingConsumers.flush()
        }
    }
}
