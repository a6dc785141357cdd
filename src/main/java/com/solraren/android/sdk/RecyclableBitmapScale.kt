package com.solraren.android.sdk

import android.graphics.Bitmap

/**
 * A bitmap brought down to one pixel: its average [color], how far its pixels stray from it ([diff], 0 to 1) and
 * how many colours it has ([pixelCount], counted up to 2). The pixel buffer is kept from one bitmap to the next.
 */
internal class RecyclableBitmapScale {

    var pixels = IntArray(0)
        private set
    var color = 0
    var diff = 0f
    var pixelCount = 0

    /** Reads the pixels of [bitmap] into [pixels]; answers how many there are. */
    fun load(bitmap: Bitmap): Int {
        val size = bitmap.width * bitmap.height
        if (pixels.size < size) {
            pixels = IntArray(size)
        }
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return size
    }
}
