package com.solraren.android.sdk

import com.solraren.android.internal.core.telemetry.event.TelemetryEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The telemetry events the SDK reports, in order, for the agent that collects them; those reported while no agent
 * collects wait for it.
 */
internal class TelemetryEvents : EventCollector {

    private val channel = Channel<TelemetryEvent>(Channel.UNLIMITED)

    fun report(event: TelemetryEvent) {
        channel.trySend(event)
    }

    override fun events(): Flow<TelemetryEvent> = channel.receiveAsFlow()
}
