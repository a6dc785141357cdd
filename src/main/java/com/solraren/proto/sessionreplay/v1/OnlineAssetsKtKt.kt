package com.solraren.proto.sessionreplay.v1

/**
 * Instantiate com.solraren.proto.sessionreplay.v1.SessionRecordingV1.OnlineAssets using DSL.
 */
@kotlin.jvm.JvmName("_initializeonlineAssets")
public inline fun onlineAssets(block: com.solraren.proto.sessionreplay.v1.OnlineAssetsKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.OnlineAssets =
  com.solraren.proto.sessionreplay.v1.OnlineAssetsKt.Dsl._create(com.solraren.proto.sessionreplay.v1.SessionRecordingV1.OnlineAssets.newBuilder()).apply { block() }._build()
public inline fun com.solraren.proto.sessionreplay.v1.SessionRecordingV1.OnlineAssets.copy(block: com.solraren.proto.sessionreplay.v1.OnlineAssetsKt.Dsl.() -> kotlin.Unit): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.OnlineAssets =
  com.solraren.proto.sessionreplay.v1.OnlineAssetsKt.Dsl._create(this.toBuilder()).apply { block() }._build()
