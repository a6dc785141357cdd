package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent

/**
 * The analytics event of a Heap session start ([ActionEvent.HEAP_SESSION_START]); [newSession] when Heap
 * started a new session.
 */
internal class HeapSessionStartEvent private constructor(builder: HeapSessionStartEventBuilder) : ActionEvent(builder) {

    val newSession: Boolean = builder.newSession

    override fun printInfoWhenPushed() {
        sLogger.d("Heap session start pushed, new session: $newSession")
    }

    class HeapSessionStartEventBuilder : Builder<HeapSessionStartEvent>(ActionEvent.HEAP_SESSION_START) {
        var newSession: Boolean = false

        override fun build(): HeapSessionStartEvent = HeapSessionStartEvent(this)
    }
}
