/*
 * Holds one crash record and turns it into a session recording protobuf Event carrying a crash
 * payload; the init block copies currentTimestamp into the inherited timestamp before toProto
 * reads it.
 */
package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import com.solraren.proto.sessionreplay.v1.crash
import com.solraren.proto.sessionreplay.v1.event

internal data class CrashSrEvent (
    val currentTimestamp: Long,
    val crashId: Long,
    val relativeTime: Long,
    val errorSource: String
) : TimedEvent() {
    init {
        timestamp = currentTimestamp
    }

    override fun toProto(): SessionRecordingV1.Event =
        event {
            crash = crash {
                unixTimestampMs = timestamp
                // The this@CrashSrEvent qualifier is needed because the crash builder has
                // properties of the same names, so an unqualified name would assign the builder's
                // field to itself.
                this.crashId = this@CrashSrEvent.crashId
                this.relativeTime = this@CrashSrEvent.relativeTime
                this.errorSource = this@CrashSrEvent.errorSource
            }
        }
}
