/*
 * Wraps a JsErrorEvent as a tracked session replay event. It compares and hashes by the wrapped
 * event alone, and converts it into a SessionRecordingV1.Event that carries a jsError message.
 */
package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import com.solraren.proto.sessionreplay.v1.event
import com.solraren.proto.sessionreplay.v1.jsError

internal class JsErrorSrEvent(
    val event: JsErrorEvent,
) : TrackedEvent() {

    init {
        // The timestamp is copied once at construction and is also used as unixTimestampMs in
        // toProto.
        timestamp = event.timestamp
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true

        other !is JsErrorSrEvent -> false

        event != other.event -> false

        else -> true
    }

    override fun hashCode(): Int = event.hashCode()

    override fun toString() = "JsErrorSrEvent(event=$event)"

    override fun toProto(): SessionRecordingV1.Event {
        val eventProto = event {
            jsError = jsError {
                // Missing text fields become empty strings and missing numbers become 0, so every
                // proto field gets a value.
                this.message = event.message ?: ""
                this.filename = event.filename ?: ""
                this.pageUrl = event.pageUrl ?: ""
                this.colNumber = event.colNumber ?: 0
                this.lineNumber = event.lineNumber ?: 0
                this.errorSource = event.errorSource ?: ""
                this.relativeTime = event.relativeTime ?: 0
                this.unixTimestampMs = event.timestamp
            }
        }
        return eventProto
    }
}
