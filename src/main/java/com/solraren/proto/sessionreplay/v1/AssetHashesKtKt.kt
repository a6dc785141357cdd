/*
 * Entry points for AssetHashes messages: assetHashes wraps an empty builder in AssetHashesKt.Dsl,
 * lets the block set fields on it, and returns the built message.
 */
package com.solraren.proto.sessionreplay.v1

/**
 * Instantiate com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes using DSL.
 */
@kotlin.jvm.JvmName("_initializeassetHashes")
public inline fun assetHashes(block: com.solraren.proto.sessionreplay.v1.AssetHashesKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes =
  com.solraren.proto.sessionreplay.v1.AssetHashesKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes.newBuilder()).apply { block() }._build()
/**
 * An empty block returns a message equal to the receiver, because the builder starts as a copy of
 * it.
 */
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes.copy(block: com.solraren.proto.sessionreplay.v1.AssetHashesKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes =
  com.solraren.proto.sessionreplay.v1.AssetHashesKt.Dsl._create(this.toBuilder()).apply { block() }._build()
