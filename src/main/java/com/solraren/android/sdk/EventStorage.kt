package com.solraren.android.sdk

import com.solraren.android.internal.core.telemetry.event.TelemetryEvent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the telemetry events saved by an agent until they are cleared, one per key (events of a key saved
 * again are merged into the kept one).
 */
internal class EventStorage {

    private val mutex = Mutex()
    private val events = LinkedHashMap<String, TelemetryEvent>()

    suspend fun saveEvents(list: List<TelemetryEvent>) = mutex.withLock {
        list.forEach { event -> events[event.key] = events[event.key]?.merge(event) ?: event }
    }

    suspend fun loadEvents(): List<TelemetryEvent> = mutex.withLock { events.values.toList() }

    suspend fun clear() = mutex.withLock { events.clear() }
}
