/*
 * Collects telemetry events on an IO coroutine, merging events that share a key into an in-memory
 * map, and saves them to EventStorage on stop. start launches the collection job only once. stop
 * cancels the job and waits for it before flushing, so no merge runs during the flush. buildJson
 * first stops an active collector, then loads the stored events and adds each one into a single
 * JSONObject.
 */
package com.solraren.android.sdk

import com.solraren.android.internal.core.telemetry.event.TelemetryEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TelemetryCollector(
    private val eventCollector: EventCollector,
    private val eventStorage: EventStorage
) :
    ActionItem {
    override val agentType = AgentType.CUSTOM_EVENT
    override val status: Int
        get() = if (started) 1 else 2
    private var started: Boolean = false
    private val scope = CoroutineScope(Dispatchers.IO)
    private var collectJob: Job? = null
    private val pendingEvents = mutableMapOf<String, TelemetryEvent>()

    override fun start() {
        if (!started) {
            collectJob = scope.launch {
                eventCollector.events()
                    .onEach { event ->
                        pendingEvents[event.key]
                            ?.let { pendingEvents[event.key] = it.merge(event) }
                            ?: run { pendingEvents[event.key] = event }

                    }
                    .collect()
            }
            started = true
        }
    }

    override suspend fun stop() {
        if (started) {
            collectJob?.cancelAndJoin()
            flushEvents()
            started = false
        }
    }

    override suspend fun buildJson(): JSONObject? {
        if (started) {
            stop()
        }

        val events = eventStorage.loadEvents()

        val items = JSONObject()
        for (item in events) {
            item.addTo(items)
        }
        return items
    }

    override fun clearEvents() {
        pendingEvents.clear()
        // Storage is cleared asynchronously, so a load right afterwards may still see old events.
        scope.launch { eventStorage.clear() }
    }

    private suspend fun flushEvents() {
        if (pendingEvents.isEmpty()) return
        val list = pendingEvents.values.toList()
        eventStorage.saveEvents(list)
        pendingEvents.clear()
    }

}
