/*
 * Reduces a captured view to a string key and a fuzzy comparison. The key mixes the perceptual
 * hash, size, mask flag, full-or-partial visibility and text. isSimilarTo first requires exact
 * equality of mask, size, text and visibility mode. It then allows small colour drift, and at most
 * 16 differing bits in each of the two 64-bit hashes.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.sessionreplay.ViewLight
import kotlin.math.abs

/**
 * The ViewHash is a class to calculate a hash for a specific view, otherwise called viewcapture
 */
internal class ViewHash(val perceptualHash: PerceptualHash, viewLight: ViewLight) {
    val width = viewLight.width
    val height = viewLight.height
    val masked = viewLight.isMasked
    val hashKey: String

    /**
     * Only exactly 1f counts as fully visible; 0.99f already yields "wpl".
     */
    private val visibilityMode = when (viewLight.visibilityPercentage == 1f) {
        true -> "wpm"
        false -> "wpl"
    }

    val text = viewLight.text?.toString() ?: ""

    init {
        // Standard 31-multiplier combination; the text and visibility mode are not part of this
        // number and are appended to the key separately.
        var objectHash = perceptualHash.hashCode()
        objectHash = 31 * objectHash + width
        objectHash = 31 * objectHash + height
        objectHash = 31 * objectHash + if (masked) 1 else 0

        // For example, objectHash 255 with full visibility and empty text gives the key "ff.wpm".
        val baseHashKey = Integer.toHexString(objectHash) + "." + visibilityMode

        hashKey = if (text.isNotEmpty()) {
            baseHashKey + "." + Integer.toHexString(text.hashCode())
        } else {
            baseHashKey
        }
    }

    fun isSimilarTo(otherBitmapHash: ViewHash): Boolean {
        if (otherBitmapHash.masked != masked) {
            return false
        }

        if (width != otherBitmapHash.width || height != otherBitmapHash.height) {
            return false
        }

        // if width and height are the same, each color channel of both hashes
        // may differ by at most 8
        val color1 = perceptualHash.color
        val color2 = otherBitmapHash.perceptualHash.color
        // Each of the four bytes is compared separately; for example, 0x10 against 0x19 in any
        // byte differs by 9 and rejects the match.
        if (
            abs((color1 shr 24 and 0xFF) - (color2 shr 24 and 0xFF)) > 8 ||
            abs((color1 shr 16 and 0xFF) - (color2 shr 16 and 0xFF)) > 8 ||
            abs((color1 shr 8 and 0xFF) - (color2 shr 8 and 0xFF)) > 8 ||
            abs((color1 and 0xFF) - (color2 and 0xFF)) > 8
        ) {
            return false
        }

        if (text != otherBitmapHash.text || this.visibilityMode != otherBitmapHash.visibilityMode) {
            return false
        }

        // compute the hamming distance between two hashes to see if both images are similar
        var distance = 0
        val hash1 = perceptualHash.primaryHash
        val hash2 = otherBitmapHash.perceptualHash.primaryHash
        // Counts differing bits one position at a time, which equals the bit count of hash1 xor
        // hash2.
        for (i in 0..63) {
            if (((hash1 ushr i) and 1L) xor ((hash2 ushr i) and 1L) == 1L) {
                distance++
            }
        }
        // Up to 16 of 64 bits (a quarter) may differ; 17 or more means not similar.
        if (distance > 16) {
            return false
        }

        distance = 0
        val hash3 = perceptualHash.secondaryHash
        val hash4 = otherBitmapHash.perceptualHash.secondaryHash
        for (i in 0..63) {
            if (((hash3 ushr i) and 1L) xor ((hash4 ushr i) and 1L) == 1L) {
                distance++
            }
        }
        // The secondary hash must pass the same 16-bit threshold.
        return distance <= 16
    }
}
