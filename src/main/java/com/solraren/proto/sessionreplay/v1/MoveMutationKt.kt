package com.solraren.proto.sessionreplay.v1

public object MoveMutationKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation = _builder.build()

    public var unixTimestampMs: kotlin.Long
      @JvmName("getUnixTimestampMs")
      get() = _builder.getUnixTimestampMs()
      @JvmName("setUnixTimestampMs")
      set(value) {
        _builder.setUnixTimestampMs(value)
      }
    public fun clearUnixTimestampMs() {
      _builder.clearUnixTimestampMs()
    }

    public var viewId: kotlin.Long
      @JvmName("getViewId")
      get() = _builder.getViewId()
      @JvmName("setViewId")
      set(value) {
        _builder.setViewId(value)
      }
    public fun clearViewId() {
      _builder.clearViewId()
    }

    public var parentViewId: kotlin.Long
      @JvmName("getParentViewId")
      get() = _builder.getParentViewId()
      @JvmName("setParentViewId")
      set(value) {
        _builder.setParentViewId(value)
      }
    public fun clearParentViewId() {
      _builder.clearParentViewId()
    }

    public var indexInParent: kotlin.Int
      @JvmName("getIndexInParent")
      get() = _builder.getIndexInParent()
      @JvmName("setIndexInParent")
      set(value) {
        _builder.setIndexInParent(value)
      }
    public fun clearIndexInParent() {
      _builder.clearIndexInParent()
    }
  }
}
