package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.internal.features.initialize.CsApplicationModule

/**
 * The analytics event of a scroll ([ActionEvent.SCROLL_VIEW]): how far the [container] scrolled
 * ([scrollX], [scrollY] pixels in [durationMs]) and the ids of the items that became visible ([newItemIds]).
 */
internal class ScrollRequestHandler private constructor(builder: ScrollInfoBuilder) : ActionEvent(builder) {

    val container: String = builder.container
    val scrollX: Int = builder.scrollX
    val scrollY: Int = builder.scrollY
    val durationMs: Long = builder.durationMs
    val newItemIds: List<Long> = builder.newItemIds

    override fun printInfoWhenPushed() {
        sLogger.d("Scroll pushed: [ $this ]")
    }

    override fun toString(): String =
        "ScrollEvent(container=$container, scrollX=$scrollX, scrollY=$scrollY, durationMs=$durationMs, newItemIds=$newItemIds)"

    class ScrollInfoBuilder : Builder<ScrollRequestHandler>(ActionEvent.SCROLL_VIEW) {
        var container: String = ""
        var scrollX: Int = 0
        var scrollY: Int = 0
        var durationMs: Long = 0
        var newItemIds: List<Long> = emptyList()

        override fun build(): ScrollRequestHandler = ScrollRequestHandler(this)
    }

    companion object {
        /** A scroll event builder from the SDK's builders factory; null while the SDK isn't started. */
        fun newBuilder(): ScrollInfoBuilder? =
            CsApplicationModule.getInstance()?.eventsBuildersFactory?.getBuilder(ActionEvent.SCROLL_VIEW) as ScrollInfoBuilder?
    }
}
