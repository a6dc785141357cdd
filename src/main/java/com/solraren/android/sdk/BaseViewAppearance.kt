package com.solraren.android.sdk

import android.graphics.Bitmap
import com.solraren.android.core.communication.sessionreplay.ViewLight

/**
 * Gives the views of a captured screen their look: the colour their bitmap comes down to, and the hash (and,
 * the first time it is seen, the encoding) of the bitmap itself.
 */
abstract class BaseViewAppearance internal constructor(
    private val bitmapScale: RecyclableBitmapScale,
    private val pixelFactory: BitmapPixel.BitmapPixelFactory,
    private val colorAnalyzer: BitmapColorAnalyzer,
    private val changeDetector: BitmapChangeDetector,
    private val hashGenerator: PerceptualHashGenerator,
    private val bitmapHasher: ViewBitmapHasher,
    private val hashCache: BitmapHashCache,
) {

    /** Processes the views under [root], captured in [screenCaptureResult]. */
    abstract fun onScreenCaptured(root: ViewLight, screenCaptureResult: ScreenCapturer.ScreenCaptureResult)

    /** [bitmap] brought down to one pixel. */
    internal fun getScaledPixel(bitmap: Bitmap, light: ViewLight): RecyclableBitmapScale {
        colorAnalyzer.analyze(bitmapScale, bitmapScale.load(bitmap))
        return bitmapScale
    }

    /** The view shows the colour of its pixel behind (or, when it is uniform, instead of) its bitmap. */
    internal fun processPixel(light: ViewLight, scale: RecyclableBitmapScale) {
        light.backgroundColor = pixelFactory.create(scale).color
    }

    /** Hashes [bitmap] as the look of [light]; a bitmap not seen before is encoded for storage. */
    internal fun processBitmap(bitmap: Bitmap, light: ViewLight) {
        val hash = changeDetector.track(light.id, bitmapHasher.hash(hashGenerator.generate(bitmap), light))
        light.viewBitmapHash = hash.hashKey
        light.encodedBitmap = if (hashCache.add(hash.hashKey)) bitmapHasher.encode(bitmap) else null
    }

    /** Ends the processing of a screen: views it didn't hold are forgotten. */
    internal fun onProcessingFinished() {
        changeDetector.onCaptureFinished()
    }
}
