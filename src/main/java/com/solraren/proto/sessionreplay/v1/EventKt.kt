package com.solraren.proto.sessionreplay.v1

public object EventKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event = _builder.build()

    public var appStateChange: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AppStateChange
      @JvmName("getAppStateChange")
      get() = _builder.getAppStateChange()
      @JvmName("setAppStateChange")
      set(value) {
        _builder.setAppStateChange(value)
      }
    public fun clearAppStateChange() {
      _builder.clearAppStateChange()
    }
    /**
     * @return Whether the appStateChange field is set.
     */
    public fun hasAppStateChange(): kotlin.Boolean {
      return _builder.hasAppStateChange()
    }

    public var insertionMutation: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.InsertionMutation
      @JvmName("getInsertionMutation")
      get() = _builder.getInsertionMutation()
      @JvmName("setInsertionMutation")
      set(value) {
        _builder.setInsertionMutation(value)
      }
    public fun clearInsertionMutation() {
      _builder.clearInsertionMutation()
    }
    /**
     * @return Whether the insertionMutation field is set.
     */
    public fun hasInsertionMutation(): kotlin.Boolean {
      return _builder.hasInsertionMutation()
    }

    public var removalMutation: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.RemovalMutation
      @JvmName("getRemovalMutation")
      get() = _builder.getRemovalMutation()
      @JvmName("setRemovalMutation")
      set(value) {
        _builder.setRemovalMutation(value)
      }
    public fun clearRemovalMutation() {
      _builder.clearRemovalMutation()
    }
    /**
     * @return Whether the removalMutation field is set.
     */
    public fun hasRemovalMutation(): kotlin.Boolean {
      return _builder.hasRemovalMutation()
    }

    public var moveMutation: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.MoveMutation
      @JvmName("getMoveMutation")
      get() = _builder.getMoveMutation()
      @JvmName("setMoveMutation")
      set(value) {
        _builder.setMoveMutation(value)
      }
    public fun clearMoveMutation() {
      _builder.clearMoveMutation()
    }
    /**
     * @return Whether the moveMutation field is set.
     */
    public fun hasMoveMutation(): kotlin.Boolean {
      return _builder.hasMoveMutation()
    }

    public var viewText: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.ViewText
      @JvmName("getViewText")
      get() = _builder.getViewText()
      @JvmName("setViewText")
      set(value) {
        _builder.setViewText(value)
      }
    public fun clearViewText() {
      _builder.clearViewText()
    }
    /**
     * @return Whether the viewText field is set.
     */
    public fun hasViewText(): kotlin.Boolean {
      return _builder.hasViewText()
    }

    public var screenView: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.ScreenView
      @JvmName("getScreenView")
      get() = _builder.getScreenView()
      @JvmName("setScreenView")
      set(value) {
        _builder.setScreenView(value)
      }
    public fun clearScreenView() {
      _builder.clearScreenView()
    }
    /**
     * @return Whether the screenView field is set.
     */
    public fun hasScreenView(): kotlin.Boolean {
      return _builder.hasScreenView()
    }

    public var endOfScreenView: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.EndOfScreenView
      @JvmName("getEndOfScreenView")
      get() = _builder.getEndOfScreenView()
      @JvmName("setEndOfScreenView")
      set(value) {
        _builder.setEndOfScreenView(value)
      }
    public fun clearEndOfScreenView() {
      _builder.clearEndOfScreenView()
    }
    /**
     * @return Whether the endOfScreenView field is set.
     */
    public fun hasEndOfScreenView(): kotlin.Boolean {
      return _builder.hasEndOfScreenView()
    }

    public var windowResize: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WindowResize
      @JvmName("getWindowResize")
      get() = _builder.getWindowResize()
      @JvmName("setWindowResize")
      set(value) {
        _builder.setWindowResize(value)
      }
    public fun clearWindowResize() {
      _builder.clearWindowResize()
    }
    /**
     * @return Whether the windowResize field is set.
     */
    public fun hasWindowResize(): kotlin.Boolean {
      return _builder.hasWindowResize()
    }

    public var crash: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Crash
      @JvmName("getCrash")
      get() = _builder.getCrash()
      @JvmName("setCrash")
      set(value) {
        _builder.setCrash(value)
      }
    public fun clearCrash() {
      _builder.clearCrash()
    }
    /**
     * @return Whether the crash field is set.
     */
    public fun hasCrash(): kotlin.Boolean {
      return _builder.hasCrash()
    }

    public var webviewEvent: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.WebviewEvent
      @JvmName("getWebviewEvent")
      get() = _builder.getWebviewEvent()
      @JvmName("setWebviewEvent")
      set(value) {
        _builder.setWebviewEvent(value)
      }
    public fun clearWebviewEvent() {
      _builder.clearWebviewEvent()
    }
    /**
     * @return Whether the webviewEvent field is set.
     */
    public fun hasWebviewEvent(): kotlin.Boolean {
      return _builder.hasWebviewEvent()
    }

    public var onlineAssets: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.OnlineAssets
      @JvmName("getOnlineAssets")
      get() = _builder.getOnlineAssets()
      @JvmName("setOnlineAssets")
      set(value) {
        _builder.setOnlineAssets(value)
      }
    public fun clearOnlineAssets() {
      _builder.clearOnlineAssets()
    }
    /**
     * @return Whether the onlineAssets field is set.
     */
    public fun hasOnlineAssets(): kotlin.Boolean {
      return _builder.hasOnlineAssets()
    }

    public var assetHashes: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.AssetHashes
      @JvmName("getAssetHashes")
      get() = _builder.getAssetHashes()
      @JvmName("setAssetHashes")
      set(value) {
        _builder.setAssetHashes(value)
      }
    public fun clearAssetHashes() {
      _builder.clearAssetHashes()
    }
    /**
     * @return Whether the assetHashes field is set.
     */
    public fun hasAssetHashes(): kotlin.Boolean {
      return _builder.hasAssetHashes()
    }

    public var networkRequestMetric: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.NetworkRequestMetric
      @JvmName("getNetworkRequestMetric")
      get() = _builder.getNetworkRequestMetric()
      @JvmName("setNetworkRequestMetric")
      set(value) {
        _builder.setNetworkRequestMetric(value)
      }
    public fun clearNetworkRequestMetric() {
      _builder.clearNetworkRequestMetric()
    }
    /**
     * @return Whether the networkRequestMetric field is set.
     */
    public fun hasNetworkRequestMetric(): kotlin.Boolean {
      return _builder.hasNetworkRequestMetric()
    }

    public var customError: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.CustomError
      @JvmName("getCustomError")
      get() = _builder.getCustomError()
      @JvmName("setCustomError")
      set(value) {
        _builder.setCustomError(value)
      }
    public fun clearCustomError() {
      _builder.clearCustomError()
    }
    /**
     * @return Whether the customError field is set.
     */
    public fun hasCustomError(): kotlin.Boolean {
      return _builder.hasCustomError()
    }

    public var jsError: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.JsError
      @JvmName("getJsError")
      get() = _builder.getJsError()
      @JvmName("setJsError")
      set(value) {
        _builder.setJsError(value)
      }
    public fun clearJsError() {
      _builder.clearJsError()
    }
    /**
     * @return Whether the jsError field is set.
     */
    public fun hasJsError(): kotlin.Boolean {
      return _builder.hasJsError()
    }
    public val eventCase: com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event.EventCase
      @JvmName("getEventCase")
      get() = _builder.getEventCase()

    public fun clearEvent() {
      _builder.clearEvent()
    }
  }
}
