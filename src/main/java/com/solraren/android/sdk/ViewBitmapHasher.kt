package com.solraren.android.sdk

import android.graphics.Bitmap
import com.solraren.android.core.communication.sessionreplay.ViewLight
import java.io.ByteArrayOutputStream

/**
 * Gives a view's bitmap its [ViewHash] and encodes the bitmap (PNG) for storage as a static resource.
 */
internal class ViewBitmapHasher {

    private val output = ByteArrayOutputStream()

    fun hash(perceptualHash: PerceptualHash, light: ViewLight): ViewHash = ViewHash(perceptualHash, light)

    fun encode(bitmap: Bitmap): ByteArray {
        output.reset()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        return output.toByteArray()
    }
}
