package com.solraren.proto.srm.v1

public object StaticResourceKt {
  @kotlin.OptIn(com.google.protobuf.kotlin.OnlyForUseByGeneratedProtoCode::class)
  @com.google.protobuf.kotlin.ProtoDslMarker
  public class Dsl private constructor(
    private val _builder: com.solraren.proto.srm.v1.SrmPutV1.StaticResource.Builder
  ) {
    public companion object {
      @kotlin.jvm.JvmSynthetic
      @kotlin.PublishedApi
      internal fun _create(builder: com.solraren.proto.srm.v1.SrmPutV1.StaticResource.Builder): Dsl = Dsl(builder)
    }

    @kotlin.jvm.JvmSynthetic
    @kotlin.PublishedApi
    internal fun _build(): com.solraren.proto.srm.v1.SrmPutV1.StaticResource = _builder.build()

    public var hash: kotlin.String
      @JvmName("getHash")
      get() = _builder.getHash()
      @JvmName("setHash")
      set(value) {
        _builder.setHash(value)
      }
    public fun clearHash() {
      _builder.clearHash()
    }

    public var resource: com.google.protobuf.ByteString
      @JvmName("getResource")
      get() = _builder.getResource()
      @JvmName("setResource")
      set(value) {
        _builder.setResource(value)
      }
    public fun clearResource() {
      _builder.clearResource()
    }

    public var format: com.solraren.proto.srm.v1.SrmPutV1.StaticResource.DataFormat
      @JvmName("getFormat")
      get() = _builder.getFormat()
      @JvmName("setFormat")
      set(value) {
        _builder.setFormat(value)
      }
    public var formatValue: kotlin.Int
      @JvmName("getFormatValue")
      get() = _builder.getFormatValue()
      @JvmName("setFormatValue")
      set(value) {
        _builder.setFormatValue(value)
      }
    public fun clearFormat() {
      _builder.clearFormat()
    }

    public var encodingType: com.solraren.proto.srm.v1.SrmPutV1.StaticResource.EncodingType
      @JvmName("getEncodingType")
      get() = _builder.getEncodingType()
      @JvmName("setEncodingType")
      set(value) {
        _builder.setEncodingType(value)
      }
    public var encodingTypeValue: kotlin.Int
      @JvmName("getEncodingTypeValue")
      get() = _builder.getEncodingTypeValue()
      @JvmName("setEncodingTypeValue")
      set(value) {
        _builder.setEncodingTypeValue(value)
      }
    public fun clearEncodingType() {
      _builder.clearEncodingType()
    }

    public var contentType: kotlin.String
      @JvmName("getContentType")
      get() = _builder.getContentType()
      @JvmName("setContentType")
      set(value) {
        _builder.setContentType(value)
      }
    public fun clearContentType() {
      _builder.clearContentType()
    }
  }
}
