/*
 * Top-level entry points for the JsError DSL: jsError starts from an empty builder, while copy
 * starts from this message's toBuilder().
 */
@file:kotlin.jvm.JvmName("JsErrorKtKt")

package com.solraren.proto.sessionreplay.v1

@kotlin.jvm.JvmName("-initializejsError")
public inline fun jsError(block: JsErrorKt.Dsl.() -> kotlin.Unit): SessionRecordingV1.JsError =
  JsErrorKt.Dsl._create(SessionRecordingV1.JsError.newBuilder()).apply { block() }._build()
/**
 * The source message stays unchanged.
 */
@kotlin.jvm.JvmSynthetic
public inline fun SessionRecordingV1.JsError.copy(block: JsErrorKt.Dsl.() -> kotlin.Unit): SessionRecordingV1.JsError =
  JsErrorKt.Dsl._create(this.toBuilder()).apply { block() }._build()
