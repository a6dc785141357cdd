package com.solraren.android.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect

/**
 * A bitmap drawn into through [canvas], kept from one use to the next and only reallocated when its size or
 * configuration changes. [srcRect] and [dstRect] hold the rectangles of the last crop drawn into it.
 */
class ReusableCropBitmap(width: Int, height: Int) {

    var bitmap: Bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        private set
    val canvas = Canvas(bitmap)
    val srcRect = Rect()
    val dstRect = Rect()

    /** Makes the bitmap [width] by [height] (at least one pixel each way) and clears it. */
    fun resize(width: Int, height: Int, config: Bitmap.Config = Bitmap.Config.ARGB_8888) {
        val w = width.coerceAtLeast(1)
        val h = height.coerceAtLeast(1)
        if (bitmap.width != w || bitmap.height != h || bitmap.config != config) {
            bitmap = Bitmap.createBitmap(w, h, config)
            canvas.setBitmap(bitmap)
        }
        bitmap.eraseColor(Color.TRANSPARENT)
    }
}
