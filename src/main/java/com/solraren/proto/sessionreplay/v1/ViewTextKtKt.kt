/*
 * Builds and copies ViewText messages through a Kotlin DSL: each function wraps a protobuf builder
 * in ViewTextKt.Dsl, runs the caller's block against it, then builds the message.
 */
package com.solraren.proto.sessionreplay.v1

@kotlin.jvm.JvmName("_initializeviewText")
@kotlin.jvm.JvmSynthetic
inline fun viewText(block: com.solraren.proto.sessionreplay.v1.ViewTextKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.ViewText =
  com.solraren.proto.sessionreplay.v1.ViewTextKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.ViewText.newBuilder()).apply { block() }._build()
/**
 * This starts from toBuilder(), so any field the block leaves alone keeps this message's value,
 * and the receiver itself is not modified.
 */
inline fun SessionRecordingV1.ViewText.copy(block: com.solraren.proto.sessionreplay.v1.ViewTextKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.ViewText =
  com.solraren.proto.sessionreplay.v1.ViewTextKt.Dsl._create(this.toBuilder()).apply { block() }._build()
