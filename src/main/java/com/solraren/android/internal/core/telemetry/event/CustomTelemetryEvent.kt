package com.solraren.android.internal.core.telemetry.event

import org.json.JSONObject

/**
 * A custom event of the SDK's telemetry: how many times [key] happened and the last [value] measured with it.
 */
internal class CustomTelemetryEvent(
    override val key: String,
    val value: Long,
    val count: Int = 1,
) : TelemetryEvent {

    override fun merge(other: TelemetryEvent): TelemetryEvent {
        val next = other as CustomTelemetryEvent
        return CustomTelemetryEvent(key, next.value, count + next.count)
    }

    override fun addTo(json: JSONObject) {
        json.put(key, JSONObject().put("count", count).put("value", value))
    }
}
