package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent

/**
 * Creates the builder of an analytics event from its event action (e.g. [ActionEvent.HEAP_SESSION_START]).
 */
internal class EventsBuildersFactory(
    private val builders: Map<Int, () -> ActionEvent.Builder<*>> = emptyMap(),
) {
    fun getBuilder(eventAction: Int): ActionEvent.Builder<*>? = builders[eventAction]?.invoke()
}
