/*
 * Offers DSL construction for WebviewEvent messages: the block mutates a builder wrapped in
 * WebviewEventKt.Dsl, and _build() turns it into the finished message once the block returns.
 */
package com.solraren.proto.sessionreplay.v1

/**
 * JvmSynthetic hides this inline function from Java source, so only Kotlin callers see it.
 */
@kotlin.jvm.JvmName("_initializewebviewEvent")
@kotlin.jvm.JvmSynthetic
inline fun webviewEvent(block: com.solraren.proto.sessionreplay.v1.WebviewEventKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WebviewEvent =
  com.solraren.proto.sessionreplay.v1.WebviewEventKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WebviewEvent.newBuilder()).apply { block() }._build()
/**
 * This is seeded with toBuilder(), so fields the block does not set come from the receiver.
 */
inline fun SessionRecordingV1.WebviewEvent.copy(block: com.solraren.proto.sessionreplay.v1.WebviewEventKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WebviewEvent =
  com.solraren.proto.sessionreplay.v1.WebviewEventKt.Dsl._create(this.toBuilder()).apply { block() }._build()
