package com.solraren.android.sdk

import android.graphics.Bitmap
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import com.solraren.android.core.communication.sessionreplay.ViewLight

/**
 * Hides what must not be recorded: a masked view's bitmap becomes one block of its average colour.
 */
internal class ViewMasker {

    private val maskBitmap = ReusableCropBitmap(1, 1)

    /** Password fields are masked. */
    fun isMasked(view: View): Boolean {
        if (view !is TextView) return false
        val variation = view.inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
        return view.transformationMethod is PasswordTransformationMethod || variation in PASSWORD_TYPES
    }

    /** The bitmap to keep of [light]: [bitmap] itself, or its mask if the view is masked. */
    fun getReusableMaskBitmap(bitmap: Bitmap, light: ViewLight, scale: RecyclableBitmapScale): Bitmap {
        if (!light.isMasked) return bitmap
        maskBitmap.resize(bitmap.width, bitmap.height)
        maskBitmap.bitmap.eraseColor(scale.color or 0xFF000000.toInt())
        return maskBitmap.bitmap
    }

    private companion object {
        val PASSWORD_TYPES = setOf(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        )
    }
}
