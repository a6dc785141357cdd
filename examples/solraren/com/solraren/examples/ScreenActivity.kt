package com.solraren.examples

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The host's screen: a label, an image and a password field.
 */
class ScreenActivity : Activity() {
    lateinit var label: TextView
    lateinit var image: ImageView
    lateinit var password: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        label = TextView(this).apply { text = "Welcome" }
        image = ImageView(this).apply {
            setImageBitmap(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until 48) for (y in 0 until 48) setPixel(x, y, if ((x / 8 + y / 8) % 2 == 0) Color.BLUE else Color.YELLOW)
            })
        }
        password = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText("hunter2")
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(label, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(image, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(password)
        })
    }
}
