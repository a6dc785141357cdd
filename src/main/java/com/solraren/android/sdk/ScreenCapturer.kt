package com.solraren.android.sdk

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solraren.android.core.communication.sessionreplay.ViewLight
import com.solraren.android.core.features.config.model.QualityLevel
import com.solraren.android.core.utils.SystemInstantiable
import com.solraren.android.core.utils.isDerivedInstanceOf

/**
 * Takes snapshots of a screen: draws the container into one bitmap and builds the [ViewLight] tree of its
 * views. Views without captured children crop their look from that bitmap; the others show their background
 * colour. Past the session's allowed number of captures, only the tree is taken.
 */
class ScreenCapturer internal constructor(
    private val viewMasker: ViewMasker = ViewMasker(),
    private val systemInstantiable: SystemInstantiable = SystemInstantiable(),
) {
    /** The screen bitmap of a capture ([bitmap] null when none was drawn) and when it was taken. */
    class ScreenCaptureResult(val bitmap: ReusableCropBitmap?, val timestampMs: Long)

    private val screen = ReusableCropBitmap(1, 1)
    private val location = IntArray(2)
    private val visibleRect = Rect()
    private var captureCount = 0

    internal fun create(
        container: ViewGroup,
        filterRules: List<(View) -> ViewIteratorOutcome?>,
        config: QualityLevel,
        style: ViewIteratorOutcome,
        params: ViewLayoutParams,
        inputs: ViewContext.Inputs,
        callback: ViewCaptureCallback,
    ): ViewSnapshot {
        val bitmap = if (captureCount < inputs.maxAllowedCapturesPerSession) {
            captureCount++
            val bitmapConfig = if (inputs.isHighDensity || config == QualityLevel.LOW) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
            screen.resize(container.width, container.height, bitmapConfig)
            container.draw(screen.canvas)
            screen
        } else {
            null
        }
        (params.origin ?: container).getLocationInWindow(location)
        val capture = Capture(filterRules, style, params, callback, bitmap, location[0].toFloat(), location[1].toFloat())
        val root = capture.light(container) ?: ViewLight(container, systemInstantiable.identityHashCode(container).toLong())
        return ViewSnapshot(root, ScreenCaptureResult(bitmap, systemInstantiable.currentTimeMillis()))
    }

    private inner class Capture(
        val filterRules: List<(View) -> ViewIteratorOutcome?>,
        val style: ViewIteratorOutcome,
        val params: ViewLayoutParams,
        val callback: ViewCaptureCallback,
        val bitmap: ReusableCropBitmap?,
        val originX: Float,
        val originY: Float,
    ) {
        fun light(view: View): ViewLight? {
            val outcome = filterRules.firstNotNullOfOrNull { it(view) } ?: style
            if (outcome == ViewIteratorOutcome.SKIP) return null
            val light = ViewLight(view, systemInstantiable.identityHashCode(view).toLong())
            view.getLocationInWindow(location)
            light.posX = location[0].toFloat()
            light.posY = location[1].toFloat()
            light.originalPosX = originX
            light.originalPosY = originY
            light.width = view.width
            light.height = view.height
            val area = view.width * view.height
            light.visibilityPercentage = if (area > 0 && view.getLocalVisibleRect(visibleRect)) {
                visibleRect.width() * visibleRect.height() / area.toFloat()
            } else {
                0f
            }
            if (params.clipToOrigin && light.visibilityPercentage == 0f) return null
            light.isMasked = viewMasker.isMasked(view)
            light.isWebView = view.isDerivedInstanceOf("WebView")
            light.text = if (light.isMasked) null else (view as? TextView)?.text
            if (view is ViewGroup && outcome == ViewIteratorOutcome.CONTINUE) {
                for (i in 0 until view.childCount) {
                    light(view.getChildAt(i))?.let { light.children.add(it) }
                }
            }
            if (light.children.isEmpty()) {
                light.reusableBitmap = bitmap
                light.isTransparent = view.alpha == 0f
            } else {
                light.backgroundColor = (view.background as? ColorDrawable)?.color ?: 0
                light.isTransparent = view.alpha == 0f || light.backgroundColor == 0
            }
            callback.onViewCaptured(view, light)
            return light
        }
    }
}
