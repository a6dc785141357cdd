/*
 * Gives SessionRecordingV1.EndOfScreenView a lambda-based constructor and copy: each wraps a
 * protobuf builder in EndOfScreenViewKt.Dsl, runs the block on it, then builds an immutable
 * message.
 */
package com.solraren.proto.sessionreplay.v1

@kotlin.jvm.JvmName("-initializeendOfScreenView")
public inline fun EndOfScreenView(block: com.solraren.proto.sessionreplay.v1.EndOfScreenViewKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView =
  com.solraren.proto.sessionreplay.v1.EndOfScreenViewKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView.newBuilder()).apply { block() }._build()
/**
 * JvmSynthetic hides this from Java callers; fields the block does not set are carried over from
 * the receiver through toBuilder.
 */
@kotlin.jvm.JvmSynthetic
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView.copy(block: com.solraren.proto.sessionreplay.v1.EndOfScreenViewKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView =
  com.solraren.proto.sessionreplay.v1.EndOfScreenViewKt.Dsl._create(this.toBuilder()).apply { block() }._build()
