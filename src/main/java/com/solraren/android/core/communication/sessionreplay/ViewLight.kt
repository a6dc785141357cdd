package com.solraren.android.core.communication.sessionreplay

import android.view.View
import com.solraren.android.sdk.ReusableCropBitmap
import java.lang.ref.WeakReference

/**
 * A captured view of the session-replay tree: where it stands in its window, its size, its captured children
 * and its look. The capture fills in the layout; the appearance pass its background colour, bitmap hash and
 * encoded bitmap (cropped from [reusableBitmap], whose origin stands at [originalPosX], [originalPosY]).
 */
class ViewLight(view: View, val id: Long) {

    private val viewReference = WeakReference(view)

    val view: View?
        get() = viewReference.get()

    var posX = 0f
    var posY = 0f
    var originalPosX = 0f
    var originalPosY = 0f
    var width = 0
    var height = 0

    /** The part of the view shown on screen, from 0 to 1. */
    var visibilityPercentage = 1f
    var isMasked = false
    var isTransparent = false
    var isWebView = false

    /** The text shown, left out of masked views. */
    var text: CharSequence? = null
    var backgroundColor = 0
    var viewBitmapHash: String? = null
    var encodedBitmap: ByteArray? = null
    var reusableBitmap: ReusableCropBitmap? = null

    val children = mutableListOf<ViewLight>()

    override fun toString(): String = "ViewLight(id=$id, x=$posX, y=$posY, width=$width, height=$height)"
}
