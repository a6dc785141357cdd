package com.solraren.android.internal.core.telemetry.event

import org.json.JSONObject

/**
 * An event of the SDK's own telemetry. Events of one [key] are merged into one before they are stored.
 */
internal interface TelemetryEvent {
    val key: String

    /** This event and [other] (of the same key) as one. */
    fun merge(other: TelemetryEvent): TelemetryEvent

    /** Puts this event into the telemetry JSON. */
    fun addTo(json: JSONObject)
}
