/*
 * Builds SessionRecordingV1.CustomError messages through a receiver lambda: a Dsl wraps a protobuf
 * builder, the block sets fields on it, and _build returns the finished message.
 */
@file:kotlin.jvm.JvmName("CustomErrorKtKt")

package com.solraren.proto.sessionreplay.v1

@kotlin.jvm.JvmName("-initializecustomError")
public inline fun CustomError(block: com.solraren.proto.sessionreplay.v1.CustomErrorKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.CustomError =
  com.solraren.proto.sessionreplay.v1.CustomErrorKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.CustomError.newBuilder()).apply { block() }._build()
/**
 * Starts from toBuilder, so fields the block leaves alone keep this message's values and the
 * receiver itself is not changed.
 */
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.CustomError.copy(block: com.solraren.proto.sessionreplay.v1.CustomErrorKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.CustomError =
  com.solraren.proto.sessionreplay.v1.CustomErrorKt.Dsl._create(this.toBuilder()).apply { block() }._build()
