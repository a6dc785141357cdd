package com.solraren.proto.sessionreplay.v1

/**
 * Instantiate com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event using DSL.
 */
@kotlin.jvm.JvmName("_initializeevent")
public inline fun event(block: com.solraren.proto.sessionreplay.v1.EventKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event =
  com.solraren.proto.sessionreplay.v1.EventKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event.newBuilder()).apply { block() }._build()
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event.copy(block: com.solraren.proto.sessionreplay.v1.EventKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event =
  com.solraren.proto.sessionreplay.v1.EventKt.Dsl._create(this.toBuilder()).apply { block() }._build()
