package com.solraren.android.sdk

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Queues the screen changes and hands the queue to the [current] listener, which takes out those it can handle.
 */
internal object ScreenViewEventsHandler {

    interface Listener {
        fun handleQueue(queue: ConcurrentLinkedQueue<ScreenChangeEvent>)
    }

    @Volatile
    var current: Listener? = null

    private val queue = ConcurrentLinkedQueue<ScreenChangeEvent>()

    fun screenChanged(event: ScreenChangeEvent) {
        queue.add(event)
        current?.handleQueue(queue)
    }
}
