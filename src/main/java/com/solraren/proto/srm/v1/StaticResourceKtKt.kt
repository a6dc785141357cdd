/*
 * Builds StaticResource messages with a DSL block: staticResource starts from an empty builder,
 * while copy starts from the receiver's values, so only the fields the block assigns differ.
 */
package com.solraren.proto.srm.v1

@kotlin.jvm.JvmName("_initializestaticResource")
@kotlin.jvm.JvmSynthetic
inline fun staticResource(block: com.solraren.proto.srm.v1.StaticResourceKt.Dsl.() -> kotlin.Unit): com.solraren.proto.srm.v1.SrmPutV1.StaticResource =
  com.solraren.proto.srm.v1.StaticResourceKt.Dsl._create(com.solraren.proto.srm.v1.SrmPutV1.StaticResource.newBuilder()).apply { block() }._build()
/**
 * The receiver stays unchanged, and a new message is returned.
 */
inline fun SrmPutV1.StaticResource.copy(block: com.solraren.proto.srm.v1.StaticResourceKt.Dsl.() -> kotlin.Unit): com.solraren.proto.srm.v1.SrmPutV1.StaticResource =
  com.solraren.proto.srm.v1.StaticResourceKt.Dsl._create(this.toBuilder()).apply { block() }._build()
