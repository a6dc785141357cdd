package com.solraren.android.sdk

import android.graphics.Bitmap

/**
 * Computes the [PerceptualHash] of a bitmap from the mean brightness of the cells of a grid laid over it.
 */
internal class PerceptualHashGenerator {

    private val scale = RecyclableBitmapScale()
    private val analyzer = BitmapColorAnalyzer()

    fun generate(bitmap: Bitmap): PerceptualHash {
        val count = scale.load(bitmap)
        analyzer.analyze(scale, count)

        val averageCells = brightness(bitmap.width, bitmap.height, 8, 8)
        val mean = averageCells.average()
        var primaryHash = 0L
        averageCells.forEachIndexed { i, value -> if (value > mean) primaryHash = primaryHash or (1L shl i) }

        val differenceCells = brightness(bitmap.width, bitmap.height, 9, 8)
        var secondaryHash = 0L
        for (row in 0 until 8) {
            for (column in 0 until 8) {
                if (differenceCells[row * 9 + column] > differenceCells[row * 9 + column + 1]) {
                    secondaryHash = secondaryHash or (1L shl (row * 8 + column))
                }
            }
        }
        return PerceptualHash(scale.color, primaryHash, secondaryHash)
    }

    /** Mean brightness of each cell of a [columns] by [rows] grid over the loaded pixels, row by row. */
    private fun brightness(width: Int, height: Int, columns: Int, rows: Int): DoubleArray {
        val pixels = scale.pixels
        return DoubleArray(columns * rows) { cell ->
            val left = cell % columns * width / columns
            val top = cell / columns * height / rows
            val right = ((cell % columns + 1) * width / columns).coerceIn(left + 1, width)
            val bottom = ((cell / columns + 1) * height / rows).coerceIn(top + 1, height)
            var sum = 0.0
            for (y in top until bottom) {
                for (x in left until right) {
                    val p = pixels[y * width + x]
                    sum += 0.299 * (p shr 16 and 0xFF) + 0.587 * (p shr 8 and 0xFF) + 0.114 * (p and 0xFF)
                }
            }
            sum / ((right - left) * (bottom - top))
        }
    }
}
