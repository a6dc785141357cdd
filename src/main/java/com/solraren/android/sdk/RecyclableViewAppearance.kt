/*
 * Walks a captured ViewLight tree and fills in each node's appearance. Transparent nodes are
 * cleared. Other nodes are cropped from their reusable bitmap into a scratch bitmap sized in dp,
 * then scaled and masked. Each such node is either collapsed to a solid background color or passed
 * to the base class's bitmap processing. onScreenCaptured runs the traversal and then signals
 * completion. The scratch crop bitmap, scale and masker are created once per instance and reused
 * for each node in turn.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.sessionreplay.ViewLight
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.system.DeviceInfo

class RecyclableViewAppearance : BaseViewAppearance {

    /**
     * The same RecyclableBitmapScale goes to the base class and is also kept here for the masker.
     */
    private constructor(
        deviceInfo: DeviceInfo,
        recyclableBitmapScale: RecyclableBitmapScale,
        viewMasker: ViewMasker,
        reusableCropBitmap: ReusableCropBitmap
    ) : super(
        recyclableBitmapScale,
        BitmapPixel.BitmapPixelFactory(),
        BitmapColorAnalyzer(),
        BitmapChangeDetector(0),
        PerceptualHashGenerator(),
        ViewBitmapHasher(),
        BitmapHashCache()
    ) {
        this@RecyclableViewAppearance.reusableCropBitmap = reusableCropBitmap
        this@RecyclableViewAppearance.viewMasker = viewMasker
        this@RecyclableViewAppearance.recyclableBitmapScale = recyclableBitmapScale
        this@RecyclableViewAppearance.deviceInfo = deviceInfo
    }

    /**
     * The crop bitmap starts at 1 by 1 and is resized for every node.
     */
    constructor(deviceInfo: DeviceInfo) : this(
        deviceInfo,
        RecyclableBitmapScale(),
        ViewMasker(),
        ReusableCropBitmap(1, 1)
    )

    private val logger = Logger("IndividualRecyclableViewAppearance")

    private val reusableCropBitmap: ReusableCropBitmap

    private val recyclableBitmapScale: RecyclableBitmapScale

    private val viewMasker: ViewMasker

    private val deviceInfo: DeviceInfo

    fun applyViewAppearance(light: ViewLight) {
        if (light.isTransparent) {
            light.backgroundColor = 0
            light.viewBitmapHash = null
            light.encodedBitmap = null
            return
        }

        // Nodes without a ReusableCropBitmap are left untouched.
        val reusableBitmap = light.reusableBitmap as? ReusableCropBitmap ?: return
        val bitmap = reusableBitmap.bitmap
        // Offsets of the node inside the source bitmap. For example, posX 120 and originalPosX 100
        // give left 20, and a width of 50 gives right 70.
        val left = (light.posX - light.originalPosX).toInt()
        val top = (light.posY - light.originalPosY).toInt()
        val right = left + light.width
        val bottom = top + light.height

        // The destination is sized in dp, so the pixel-sized source rect is scaled down into it.
        val width = deviceInfo.pixelsToDp(light.width)
        val height = deviceInfo.pixelsToDp(light.height)

        // Resizing must come before the rects and canvas are used, since the drawing targets the
        // resized bitmap.
        reusableCropBitmap.resize(width, height)

        reusableCropBitmap.srcRect.set(left, top, right, bottom)
        reusableCropBitmap.dstRect.set(0, 0, width, height)
        with(reusableCropBitmap) { canvas.drawBitmap(bitmap, srcRect, dstRect, null) }
        val reusableBitmapScale = getScaledPixel(reusableCropBitmap.bitmap, light)
        val bitmapToMask = reusableCropBitmap.bitmap
        val reusableMaskBitmap = viewMasker.getReusableMaskBitmap(bitmapToMask, light, recyclableBitmapScale)
        processPixel(light, reusableBitmapScale)

        // A single, nearly uniform pixel is stored as an opaque background color instead of a bitmap
        if (reusableBitmapScale.pixelCount == 1 && reusableBitmapScale.diff < 0.1) {
            // Forces the alpha byte to fully opaque while keeping the sampled RGB bits.
            val pixelColor = reusableBitmapScale.color or 0xFF000000.toInt()
            light.backgroundColor = pixelColor
            light.viewBitmapHash = null
            light.encodedBitmap = null
            return
        }

        processBitmap(reusableMaskBitmap, light)
    }

    fun processViewTree(light: ViewLight) {
        try {
            // Web views skip appearance work, but their children are still visited.
            if (!light.isWebView) {
                applyViewAppearance(light)
            }
        } catch (e: Exception) {
            ErrorReporter.report(
                logger,
                "Fatal error processing: $light | " +
                    light.view?.javaClass?.name.toString(),
                e
            )
        }
        // Children are processed depth-first after their parent.
        for (child in light.children) {
            processViewTree(child)
        }
    }

    override fun onScreenCaptured(root: ViewLight, screenCaptureResult: ScreenCapturer.ScreenCaptureResult) {
        processViewTree(root)
        // Completion is signalled only after the whole tree has been processed.
        onProcessingFinished()
    }
}
