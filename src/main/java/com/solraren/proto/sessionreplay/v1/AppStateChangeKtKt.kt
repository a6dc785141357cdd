/*
 * Builds AppStateChange messages through the Dsl. appStateChange starts from an empty builder and
 * copy starts from the receiver's toBuilder; both run the block before calling _build.
 */
package com.solraren.proto.sessionreplay.v1

/**
 * Instantiate com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange using DSL.
 */
@kotlin.jvm.JvmName("_initializeappStateChange")
public inline fun appStateChange(block: com.solraren.proto.sessionreplay.v1.AppStateChangeKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange =
  com.solraren.proto.sessionreplay.v1.AppStateChangeKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange.newBuilder()).apply { block() }._build()
/**
 * For example, event.copy { unixTimestampMs = 5000 } returns a new message with the same
 * transition and the new timestamp, while event itself is unchanged.
 */
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange.copy(block: com.solraren.proto.sessionreplay.v1.AppStateChangeKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange =
  com.solraren.proto.sessionreplay.v1.AppStateChangeKt.Dsl._create(this.toBuilder()).apply { block() }._build()
