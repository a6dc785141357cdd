package com.solraren.proto.sessionreplay.v1

public object CrashKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash = _builder.build()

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

    public var crashId: kotlin.Long
      @JvmName("getCrashId")
      get() = _builder.getCrashId()
      @JvmName("setCrashId")
      set(value) {
        _builder.setCrashId(value)
      }
    public fun clearCrashId() {
      _builder.clearCrashId()
    }

    public var relativeTime: kotlin.Long
      @JvmName("getRelativeTime")
      get() = _builder.getRelativeTime()
      @JvmName("setRelativeTime")
      set(value) {
        _builder.setRelativeTime(value)
      }
    public fun clearRelativeTime() {
      _builder.clearRelativeTime()
    }

    public var errorSource: kotlin.String
      @JvmName("getErrorSource")
      get() = _builder.getErrorSource()
      @JvmName("setErrorSource")
      set(value) {
        _builder.setErrorSource(value)
      }
    public fun clearErrorSource() {
      _builder.clearErrorSource()
    }
    /**
     * @return Whether the errorSource field is set.
     */
    public fun hasErrorSource(): kotlin.Boolean {
      return _builder.hasErrorSource()
    }
  }
}
