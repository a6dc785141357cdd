package com.solraren.android.sdk

import kotlin.math.abs
import kotlin.math.max

/**
 * Finds the average colour of pixels, how far they stray from it and whether they hold more than one colour.
 */
internal class BitmapColorAnalyzer {

    fun analyze(scale: RecyclableBitmapScale, count: Int) {
        val pixels = scale.pixels
        var a = 0L
        var r = 0L
        var g = 0L
        var b = 0L
        var colors = if (count > 0) 1 else 0
        for (i in 0 until count) {
            val p = pixels[i]
            a += p ushr 24
            r += p shr 16 and 0xFF
            g += p shr 8 and 0xFF
            b += p and 0xFF
            if (colors == 1 && p != pixels[0]) colors = 2
        }
        val n = count.coerceAtLeast(1)
        val average = ((a / n).toInt() shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
        var diff = 0
        for (i in 0 until count) {
            val p = pixels[i]
            for (shift in 0..24 step 8) {
                diff = max(diff, abs((p ushr shift and 0xFF) - (average ushr shift and 0xFF)))
            }
        }
        scale.color = average
        scale.diff = diff / 255f
        scale.pixelCount = colors
    }
}
