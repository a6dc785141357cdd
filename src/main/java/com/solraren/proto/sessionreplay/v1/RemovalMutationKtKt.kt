package com.solraren.proto.sessionreplay.v1

/**
 * Instantiate com.solraren.proto.sessionreplay.v1.SessionRecordingV1.RemovalMutation using DSL.
 */
@kotlin.jvm.JvmName("_initializeremovalMutation")
public inline fun removalMutation(block: com.solraren.proto.sessionreplay.v1.RemovalMutationKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.RemovalMutation =
  com.solraren.proto.sessionreplay.v1.RemovalMutationKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.RemovalMutation.newBuilder()).apply { block() }._build()
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.RemovalMutation.copy(block: com.solraren.proto.sessionreplay.v1.RemovalMutationKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.RemovalMutation =
  com.solraren.proto.sessionreplay.v1.RemovalMutationKt.Dsl._create(this.toBuilder()).apply { block() }._build()
