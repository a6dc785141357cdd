/*
 * Builds StaticResources messages with a DSL: each function wraps a builder in
 * StaticResourcesKt.Dsl, applies the caller's block, and returns the result of _build().
 */
package com.solraren.proto.srm.v1

/**
 * The JvmName gives the JVM method a distinct name, and JvmSynthetic hides it from Java source.
 */
@kotlin.jvm.JvmName("_initializestaticResources")
@kotlin.jvm.JvmSynthetic
inline fun staticResources(block: com.solraren.proto.srm.v1.StaticResourcesKt.Dsl.() -> kotlin.Unit): com.solraren.proto.srm.v1.SrmPutV1.StaticResources =
  com.solraren.proto.srm.v1.StaticResourcesKt.Dsl._create(com.solraren.proto.srm.v1.SrmPutV1.StaticResources.newBuilder()).apply { block() }._build()
inline fun SrmPutV1.StaticResources.copy(block: com.solraren.proto.srm.v1.StaticResourcesKt.Dsl.() -> kotlin.Unit): com.solraren.proto.srm.v1.SrmPutV1.StaticResources =
  com.solraren.proto.srm.v1.StaticResourcesKt.Dsl._create(this.toBuilder()).apply { block() }._build()
