/*
 * Creates AssetHash messages by handing a fresh builder to AssetHashKt.Dsl._create, running the
 * caller's block on that receiver, and finishing with _build.
 */
package com.solraren.proto.sessionreplay.v1

/**
 * Instantiate com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash using DSL.
 */
@kotlin.jvm.JvmName("_initializeassetHash")
public inline fun assetHash(block: com.solraren.proto.sessionreplay.v1.AssetHashKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash =
  com.solraren.proto.sessionreplay.v1.AssetHashKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash.newBuilder()).apply { block() }._build()
/**
 * Copies by seeding the Dsl with this.toBuilder(), so only the fields the block assigns differ
 * from the receiver, which stays unmodified.
 */
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash.copy(block: com.solraren.proto.sessionreplay.v1.AssetHashKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash =
  com.solraren.proto.sessionreplay.v1.AssetHashKt.Dsl._create(this.toBuilder()).apply { block() }._build()
