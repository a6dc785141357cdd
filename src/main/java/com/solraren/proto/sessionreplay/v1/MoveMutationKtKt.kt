/*
 * Builds MoveMutation messages through MoveMutationKt.Dsl: a fresh builder is wrapped by _create,
 * the block runs against it, and _build returns the result.
 */
@file:kotlin.jvm.JvmName("MoveMutationKtKt")

package com.solraren.proto.sessionreplay.v1

@kotlin.jvm.JvmName("-initializemoveMutation")
public inline fun moveMutation(block: com.solraren.proto.sessionreplay.v1.MoveMutationKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation =
  com.solraren.proto.sessionreplay.v1.MoveMutationKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation.newBuilder()).apply { block() }._build()
/**
 * Starts from toBuilder(), so fields the block leaves alone keep this message's values, and this
 * message itself is not modified.
 */
@kotlin.jvm.JvmSynthetic
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation.copy(block: com.solraren.proto.sessionreplay.v1.MoveMutationKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation =
  com.solraren.proto.sessionreplay.v1.MoveMutationKt.Dsl._create(this.toBuilder()).apply { block() }._build()
