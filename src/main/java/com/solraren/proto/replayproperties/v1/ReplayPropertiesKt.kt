/*
 * Wraps a ReplayProperties builder in a Kotlin DSL receiver whose properties read and write
 * straight through to that builder. The replayProperties and copy functions create a Dsl around a
 * builder with _create, run the caller's block on it, then call _build to produce the message.
 * Each assignment in the block is a set call on that one shared builder, and each clear function
 * resets just its own field.
 */
package com.solraren.proto.replayproperties.v1

public object ReplayPropertiesKt {
  /**
   * The constructor is private, so a Dsl can only come from _create. It therefore always wraps a
   * builder supplied by the caller, which it mutates in place until _build.
   */
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties.Builder
  ) {
    public companion object {
      /**
       * PublishedApi lets the public inline builder functions call this internal factory from the
       * caller's code, and JvmSynthetic hides it from Java callers.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties.Builder): Dsl = Dsl(builder)
    }

    /**
     * Each call produces an immutable message from the builder's current state. Setter calls made
     * later change the builder but not any message already returned.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.replayproperties.v1.ReplayPropertiesV1.ReplayProperties = _builder.build()

    public var schemaVersion: kotlin.String
      @JvmName("getSchemaVersion")
      get() = _builder.getSchemaVersion()
      @JvmName("setSchemaVersion")
      set(value) {
        _builder.setSchemaVersion(value)
      }
    public fun clearSchemaVersion() {
      _builder.clearSchemaVersion()
    }

    public var pageviewNumber: kotlin.Int
      @JvmName("getPageviewNumber")
      get() = _builder.getPageviewNumber()
      @JvmName("setPageviewNumber")
      set(value) {
        _builder.setPageviewNumber(value)
      }
    public fun clearPageviewNumber() {
      _builder.clearPageviewNumber()
    }

    public var projectId: kotlin.Int
      @JvmName("getProjectId")
      get() = _builder.getProjectId()
      @JvmName("setProjectId")
      set(value) {
        _builder.setProjectId(value)
      }
    public fun clearProjectId() {
      _builder.clearProjectId()
    }

    public var sessionNumber: kotlin.Int
      @JvmName("getSessionNumber")
      get() = _builder.getSessionNumber()
      @JvmName("setSessionNumber")
      set(value) {
        _builder.setSessionNumber(value)
      }
    public fun clearSessionNumber() {
      _builder.clearSessionNumber()
    }

    public var relativeTimeMs: kotlin.Long
      @JvmName("getRelativeTimeMs")
      get() = _builder.getRelativeTimeMs()
      @JvmName("setRelativeTimeMs")
      set(value) {
        _builder.setRelativeTimeMs(value)
      }
    public fun clearRelativeTimeMs() {
      _builder.clearRelativeTimeMs()
    }

    public var visitorId: kotlin.String
      @JvmName("getVisitorId")
      get() = _builder.getVisitorId()
      @JvmName("setVisitorId")
      set(value) {
        _builder.setVisitorId(value)
      }
    public fun clearVisitorId() {
      _builder.clearVisitorId()
    }
  }
}
