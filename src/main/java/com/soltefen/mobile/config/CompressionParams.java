/*
 * Read-only pair of scale factor and quality, implemented by
 * PixelStoragePolicy.DefaultCompression.
 */
package com.soltefen.mobile.config;

public interface CompressionParams {

    int getScaleFactor();

    int getQuality();
}
