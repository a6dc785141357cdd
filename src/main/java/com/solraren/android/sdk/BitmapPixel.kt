package com.solraren.android.sdk

/**
 * The one pixel a view's bitmap comes down to: its average colour, shown behind or instead of the bitmap.
 */
internal class BitmapPixel(val color: Int) {

    class BitmapPixelFactory {
        fun create(scale: RecyclableBitmapScale): BitmapPixel = BitmapPixel(scale.color)
    }
}
