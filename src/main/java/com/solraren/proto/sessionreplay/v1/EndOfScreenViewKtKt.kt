/*
 * Wraps an EndOfScreenView builder in a Kotlin DSL that exposes its unix timestamp as a property.
 * Instances come only from _create and are finished by _build, which the inline builder functions
 * call in that order around the caller's block.
 */
package com.solraren.proto.sessionreplay.v1

/**
 * Kotlin DSL for building [SessionRecordingV1.EndOfScreenView] messages.
 */
public object EndOfScreenViewKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView = _builder.build()

    /**
     * Reads and writes go straight to the wrapped builder, so the last value set before _build is
     * the one stored in the message.
     */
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
  }
}
