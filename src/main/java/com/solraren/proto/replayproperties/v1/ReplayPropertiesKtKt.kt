/*
 * Top-level entry points that build a ReplayProperties message by running a block against a Dsl
 * and then calling _build. For example, replayProperties { projectId = 7 } returns a message with
 * projectId 7 and every other field at its default.
 */
package com.solraren.proto.replayproperties.v1

/**
 * Instantiate com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties using DSL.
 */
@kotlin.jvm.JvmName("_initializereplayProperties")
public inline fun replayProperties(block: com.solraren.proto.replayproperties.v1.ReplayPropertiesKt.Dsl.() -> kotlin.Unit): com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties =
  com.solraren.proto.replayproperties.v1.ReplayPropertiesKt.Dsl._create(com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties.newBuilder()).apply { block() }._build()
/**
 * Starts from toBuilder, so fields the block does not assign keep the receiver's values, and the
 * receiver itself is left as it was.
 */
public inline fun com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties.copy(block: com.solraren.proto.replayproperties.v1.ReplayPropertiesKt.Dsl.() -> kotlin.Unit): com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties =
  com.solraren.proto.replayproperties.v1.ReplayPropertiesKt.Dsl._create(this.toBuilder()).apply { block() }._build()
