/*
 * Gives WindowResize a builder function and a copy function, and both run a block against a
 * WindowResizeKt.Dsl over either a fresh builder or a prefilled one.
 */
package com.solraren.proto.sessionreplay.v1

@kotlin.jvm.JvmName("_initializewindowResize")
@kotlin.jvm.JvmSynthetic
inline fun windowResize(block: com.solraren.proto.sessionreplay.v1.WindowResizeKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WindowResize =
  com.solraren.proto.sessionreplay.v1.WindowResizeKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WindowResize.newBuilder()).apply { block() }._build()
/**
 * For example, copy { width = 800 } keeps height and unixTimestampMs from the receiver and
 * replaces only width.
 */
inline fun SessionRecordingV1.WindowResize.copy(block: com.solraren.proto.sessionreplay.v1.WindowResizeKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WindowResize =
  com.solraren.proto.sessionreplay.v1.WindowResizeKt.Dsl._create(this.toBuilder()).apply { block() }._build()
