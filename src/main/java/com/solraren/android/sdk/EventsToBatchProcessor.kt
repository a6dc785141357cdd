package com.solraren.android.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the events waiting in the queue, in their order, into one batch: `{"events": [...]}`.
 */
class EventsToBatchProcessor internal constructor(private val eventQueue: EventQueue) {

    fun process(): JSONObject {
        val events = synchronized(eventQueue) {
            eventQueue.events.toList().also { eventQueue.events.clear() }
        }
        return JSONObject().put("events", JSONArray(events.map { it.json }))
    }
}
