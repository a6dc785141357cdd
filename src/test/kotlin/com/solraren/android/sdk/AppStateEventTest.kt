package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange.Transition
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event
import org.junit.Assert.assertEquals
import org.junit.Test

class AppStateEventTest {

    @Test
    fun serializesToProtoAndBack() {
        val bytes = AppStateEvent(1_700_000_000_123L, AppState.BACKGROUND).toProto().toByteArray()

        val change = Event.parseFrom(bytes).appStateChange
        assertEquals(1_700_000_000_123L, change.unixTimestampMs)
        assertEquals(Transition.TRANSITION_BACKGROUND, change.stateTransition)
    }
}
