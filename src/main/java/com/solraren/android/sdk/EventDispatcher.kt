/*
 * Appends events to the queue's list under a lock on the queue object itself.
 */
package com.solraren.android.sdk

internal class EventDispatcher(private val eventsProvidersManager: EventQueue) {

    fun addEvent(
        newEvent: Event
    ) {
        synchronized(eventsProvidersManager) {
            val events = eventsProvidersManager.events
            events.add(newEvent)
        }
    }
}
