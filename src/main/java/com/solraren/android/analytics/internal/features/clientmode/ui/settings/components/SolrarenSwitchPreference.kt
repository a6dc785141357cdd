package com.solraren.android.analytics.internal.features.clientmode.ui.settings.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.solraren.android.R

/**
 * A settings row: a title ([R.id.solraren_preference_title], `android:title` in a layout) and a switch.
 * Tapping the row toggles the switch; each change of the switch is reported to the listener.
 */
internal class SolrarenSwitchPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val switch = Switch(context)
    private var listener: ((Boolean) -> Unit)? = null

    var isChecked: Boolean
        get() = switch.isChecked
        set(value) {
            switch.isChecked = value
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val title = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title)).run {
            getText(0).also { recycle() }
        }
        addView(TextView(context).apply {
            id = R.id.solraren_preference_title
            text = title
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(switch)
        switch.setOnCheckedChangeListener { _, checked -> listener?.invoke(checked) }
        setOnClickListener { switch.toggle() }
    }

    fun setSwitchContentDescription(description: String) {
        switch.contentDescription = description
    }

    fun setOnSwitchStateChangeListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }
}
