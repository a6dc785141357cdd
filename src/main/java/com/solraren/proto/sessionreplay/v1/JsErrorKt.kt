/*
 * Wraps a JsError protobuf builder in a Kotlin DSL so a message can be filled in by property
 * assignments inside a block. The constructor is private, so instances come only from _create.
 * Every getter, setter and clear call goes straight to that one builder, which holds all the
 * state. Callers use _create first, then any mix of sets and clears, then _build to get the
 * finished message.
 */
package com.solraren.proto.sessionreplay.v1

public object JsErrorKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.JsError.Builder
  ) {
    public companion object {
      /**
       * Keeps the given builder itself, not a copy, so every later write through this Dsl changes
       * that builder. PublishedApi lets the public inline jsError and copy functions reach this
       * internal function.
       */
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.JsError.Builder): Dsl = Dsl(builder)
    }

    /**
     * Calls build() on the wrapped builder. Later writes change only the builder, not the returned
     * immutable message.
     */
    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.JsError = _builder.build()

    /**
     * Holds no value of its own. Reading gives whatever the builder has now, which is the default
     * if the field was never set or was cleared.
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

    public var message: kotlin.String
      @JvmName("getMessage")
      get() = _builder.getMessage()
      @JvmName("setMessage")
      set(value) {
        _builder.setMessage(value)
      }
    public fun clearMessage() {
      _builder.clearMessage()
    }

    public var filename: kotlin.String
      @JvmName("getFilename")
      get() = _builder.getFilename()
      @JvmName("setFilename")
      set(value) {
        _builder.setFilename(value)
      }
    public fun clearFilename() {
      _builder.clearFilename()
    }
    /**
     * @return Whether the filename field is set.
     */
    public fun hasFilename(): kotlin.Boolean {
      // Of the eight fields, only filename, pageUrl and errorSource offer a has check. It lets a
      // caller tell an explicitly set value from an unset field, since the getter returns the
      // default for both.
      return _builder.hasFilename()
    }

    public var lineNumber: kotlin.Int
      @JvmName("getLineNumber")
      get() = _builder.getLineNumber()
      @JvmName("setLineNumber")
      set(value) {
        _builder.setLineNumber(value)
      }
    public fun clearLineNumber() {
      _builder.clearLineNumber()
    }

    public var colNumber: kotlin.Int
      @JvmName("getColNumber")
      get() = _builder.getColNumber()
      @JvmName("setColNumber")
      set(value) {
        _builder.setColNumber(value)
      }
    public fun clearColNumber() {
      _builder.clearColNumber()
    }

    public var pageUrl: kotlin.String
      @JvmName("getPageUrl")
      get() = _builder.getPageUrl()
      @JvmName("setPageUrl")
      set(value) {
        _builder.setPageUrl(value)
      }
    public fun clearPageUrl() {
      _builder.clearPageUrl()
    }
    /**
     * @return Whether the pageUrl field is set.
     */
    public fun hasPageUrl(): kotlin.Boolean {
      return _builder.hasPageUrl()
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
