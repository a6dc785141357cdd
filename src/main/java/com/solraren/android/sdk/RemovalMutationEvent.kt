package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import com.solraren.proto.sessionreplay.v1.event
import com.solraren.proto.sessionreplay.v1.removalMutation

/**
 * It represents a single view hierarchy mutation (i.e a view removal from the view hierarchy).
 */
internal class RemovalMutationEvent(timestamp: Long, private val viewId: Long) : TimedEvent() {

    init {
        // Sets the inherited field, which the constructor parameter of the same name shadows.
        this.timestamp = timestamp
    }

    override fun toProto(): SessionRecordingV1.Event {
        return event {
            removalMutation = removalMutation {
                // Qualified receivers are needed because the builder has properties with the same
                // names.
                unixTimestampMs = this@RemovalMutationEvent.timestamp
                viewId = this@RemovalMutationEvent.viewId
            }
        }
    }

    override fun toString(): String = toProto().toString()
}
