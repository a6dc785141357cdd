package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1

/**
 * A session-replay event: when it happened and its proto form.
 */
internal abstract class TrackedEvent {
    var timestamp: Long = 0

    abstract fun toProto(): SessionRecordingV1.Event
}

/** The other names the event classes give [TrackedEvent]. */
internal typealias TimedEvent = TrackedEvent
internal typealias ProtoEvent = TrackedEvent
