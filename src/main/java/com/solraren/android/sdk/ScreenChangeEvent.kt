package com.solraren.android.sdk

/**
 * A screen change waiting in [ScreenViewEventsHandler] to become a screen view: the page [title] and [customVars]
 * given with it, whether it is tracked ([shouldTrack]) and when it happened.
 */
internal class ScreenChangeEvent(
    val title: String?,
    val customVars: List<CustomVar>?,
    val shouldTrack: Boolean,
    val timestamp: Long,
)
