/*
 * Wraps a foreground or background transition as a tracked event and turns it into a protobuf
 * Event carrying an AppStateChange with the stored timestamp.
 */
package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event

internal class AppStateEvent(unixTimestampMs: Long, private val srAppState: AppState) : TrackedEvent() {

    /**
     * The constructor value goes into the inherited timestamp field, which toProto reads back.
     */
    init {
        timestamp = unixTimestampMs
    }

    override fun toProto(): Event = Event.newBuilder().also {
        it.appStateChange = AppStateChange.newBuilder().also {appStateChange ->
            appStateChange.unixTimestampMs = timestamp
            appStateChange.stateTransition = when (srAppState) {
                AppState.FOREGROUND -> AppStateChange.Transition.TRANSITION_FOREGROUND
                AppState.BACKGROUND -> AppStateChange.Transition.TRANSITION_BACKGROUND
            }
        }.build()
    }.build()

    override fun toString(): String {
        // Builds a fresh proto on every call.
        return this.toProto().toString()
    }

}
