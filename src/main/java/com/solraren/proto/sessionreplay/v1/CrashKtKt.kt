/*
 * Builds Crash messages through CrashKt.Dsl, with the block applied between _create and _build. If
 * the block throws, _build is never reached and no Crash is returned.
 */
package com.solraren.proto.sessionreplay.v1

/**
 * Instantiate com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash using DSL.
 */
@kotlin.jvm.JvmName("_initializecrash")
public inline fun crash(block: com.solraren.proto.sessionreplay.v1.CrashKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash =
  com.solraren.proto.sessionreplay.v1.CrashKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash.newBuilder()).apply { block() }._build()
/**
 * Leaves the receiver as it was and returns a separate Crash built from its copied builder.
 */
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash.copy(block: com.solraren.proto.sessionreplay.v1.CrashKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash =
  com.solraren.proto.sessionreplay.v1.CrashKt.Dsl._create(this.toBuilder()).apply { block() }._build()
