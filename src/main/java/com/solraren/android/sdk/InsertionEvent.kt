/*
 * Records the insertion of a view into a parent as a session-recording event. The ViewLight is
 * converted to a proto View once in init, and each toProto call builds a fresh Event that wraps an
 * InsertionMutation with the parent id, index, timestamp and that stored view.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.sessionreplay.ViewLight
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1

internal class InsertionEvent(
    unixTimestampMs: Long,
    private val parentViewId: Long,
    private val indexInParent: Int,
    insertionView: ViewLight
) : TimedEvent() {

    /**
     * Converted once at construction, so every later toProto call reuses the same proto View.
     */
    private val view: SessionRecordingV1.View
    override fun toProto(): SessionRecordingV1.Event {
        return SessionRecordingV1.Event.newBuilder().apply {
            this.insertionMutation = SessionRecordingV1.InsertionMutation.newBuilder().apply {
                // -1 marks an unknown parent id or index, which is left unset
                if (this@InsertionEvent.parentViewId != -1L) {
                    this.parentViewId = this@InsertionEvent.parentViewId
                }
                if (this@InsertionEvent.indexInParent != -1) {
                    this.indexInParent = this@InsertionEvent.indexInParent
                }
                unixTimestampMs = timestamp
                view = this@InsertionEvent.view
            }.build()
        }.build()
    }

    /**
     * Builds a full proto on each call, so logging this event costs a complete serialization.
     */
    override fun toString(): String {
        return toProto().toString()
    }

    /**
     * Sets the inherited timestamp that toProto later copies into the mutation.
     */
    init {
        timestamp = unixTimestampMs
        view = ViewConverter.convert(insertionView)
    }
}
