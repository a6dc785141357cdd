package com.solraren.proto.srm.v1

public object StaticResourcesKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.srm.v1.SrmPutV1.StaticResources.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.srm.v1.SrmPutV1.StaticResources.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.srm.v1.SrmPutV1.StaticResources = _builder.build()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    public class ResourcesProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    public val resources: com.google.protobuf.kotlin.DslList<com.solraren.proto.srm.v1.SrmPutV1.StaticResource, ResourcesProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getResourcesList()
      )
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addResources")
    public fun com.google.protobuf.kotlin.DslList<com.solraren.proto.srm.v1.SrmPutV1.StaticResource, ResourcesProxy>.add(value: com.solraren.proto.srm.v1.SrmPutV1.StaticResource) {
      _builder.addResources(value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllResources")
    public fun com.google.protobuf.kotlin.DslList<com.solraren.proto.srm.v1.SrmPutV1.StaticResource, ResourcesProxy>.addAll(values: kotlin.collections.Iterable<com.solraren.proto.srm.v1.SrmPutV1.StaticResource>) {
      _builder.addAllResources(values)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearResources")
    public fun com.google.protobuf.kotlin.DslList<com.solraren.proto.srm.v1.SrmPutV1.StaticResource, ResourcesProxy>.clear() {
      _builder.clearResources()
    }
  }
}
