package com.solraren.proto.sessionreplay.v1

public object AssetHashesKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes = _builder.build()

    /**
     * An uninstantiable, behaviorless type to represent the field in
     * generics.
     */
    @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
    public class AssetHashesProxy private constructor() : com.google.protobuf.kotlin.DslProxy()
    public val assetHashes: com.google.protobuf.kotlin.DslList<com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash, AssetHashesProxy>
      @kotlin.jvm.JvmSynthetic
      get() = com.google.protobuf.kotlin.DslList(
        _builder.getAssetHashesList()
      )
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAssetHashes")
    public fun com.google.protobuf.kotlin.DslList<com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash, AssetHashesProxy>.add(value: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash) {
      _builder.addAssetHashes(value)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("addAllAssetHashes")
    public fun com.google.protobuf.kotlin.DslList<com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash, AssetHashesProxy>.addAll(values: kotlin.collections.Iterable<com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash>) {
      _builder.addAllAssetHashes(values)
    }
    @kotlin.jvm.JvmSynthetic
    @kotlin.jvm.JvmName("clearAssetHashes")
    public fun com.google.protobuf.kotlin.DslList<com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHash, AssetHashesProxy>.clear() {
      _builder.clearAssetHashes()
    }
  }
}
