package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent

/** A custom variable given with a screen view. */
internal data class CustomVar(val name: String, val value: String)

/**
 * The analytics event of a screen view ([ActionEvent.SCREEN_VIEW]); [fromHeap] when Heap reported it.
 */
internal class ScreenViewEvent private constructor(builder: ScreenViewEventBuilder) : ActionEvent(builder) {

    val screenName: String? = builder.screenName
    val customVars: List<CustomVar>? = builder.customVars
    val fromHeap: Boolean = builder.fromHeap

    override fun printInfoWhenPushed() {
        sLogger.d("Screen view pushed: [ $this ]")
    }

    override fun toString(): String =
        "ScreenViewEvent(screenName=$screenName, customVars=$customVars, fromHeap=$fromHeap, screenCount=$screenCount)"

    class ScreenViewEventBuilder : Builder<ScreenViewEvent>(ActionEvent.SCREEN_VIEW) {
        var screenName: String? = null
        var customVars: List<CustomVar>? = null
        var fromHeap: Boolean = false

        override fun build(): ScreenViewEvent = ScreenViewEvent(this)
    }
}
