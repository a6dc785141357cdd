package com.solraren.android.sdk

import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Consumers of the started SDK; those given before it is initialized and ready wait here
 * until [CsInitState.flushPendingConsumers].
 */
internal object PendingConsumers {

    private val consumers = ConcurrentLinkedQueue<(CsApplicationModule) -> Unit>()

    fun add(consumer: (CsApplicationModule) -> Unit) {
        consumers.add(consumer)
        CsInitState.flushPendingConsumers()
    }

    fun flush() {
        val module = CsApplicationModule.getInstance() ?: return
        while (true) {
            val consumer = consumers.poll() ?: break
            consumer(module)
        }
    }
}
