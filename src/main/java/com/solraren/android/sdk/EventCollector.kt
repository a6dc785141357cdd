package com.solraren.android.sdk

import com.solraren.android.internal.core.telemetry.event.TelemetryEvent
import kotlinx.coroutines.flow.Flow

/** The source of the telemetry events an agent collects. */
internal fun interface EventCollector {
    fun events(): Flow<TelemetryEvent>
}
