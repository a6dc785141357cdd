package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1

internal class ScreenEnteredEvent(unixTimestampMs: Long) : TimedEvent() {

    override fun toProto(): SessionRecordingV1.Event {
        return SessionRecordingV1.Event.newBuilder().apply {
            screenView = SessionRecordingV1.ScreenView.newBuilder().apply {
                unixTimestampMs = timestamp
            }.build()
        }.build()
    }

    override fun toString(): String {
        return toProto().toString()
    }

    init {
        timestamp = unixTimestampMs
    }
}
