package com.solraren.android.sdk

/**
 * What a bitmap looks like, in a form that similar bitmaps share: its average [color], an average hash
 * ([primaryHash]: which of 8x8 cells are brighter than the mean) and a difference hash ([secondaryHash]: which
 * cells of a 9x8 grid are brighter than their right neighbour).
 */
internal data class PerceptualHash(val color: Int, val primaryHash: Long, val secondaryHash: Long) {

    /** Mixed by multiplication: folding a Long's halves gives a hash and its inverse (a bitmap and its negative) one code. */
    override fun hashCode(): Int = ((primaryHash * 31 + secondaryHash) * GOLDEN_RATIO + color).let { (it xor (it ushr 32)).toInt() }

    private companion object {
        const val GOLDEN_RATIO = -0x61c8864680b583ebL
    }
}
