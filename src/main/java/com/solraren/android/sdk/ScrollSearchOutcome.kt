package com.solraren.android.sdk

/**
 * The outcome of a search that scrolls a container page by page for an item.
 */
sealed interface ScrollSearchOutcome

/**
 * The search ended: [found] when the item showed, after [pages] pages scrolled.
 */
data class ScrollSearchResult(val found: Boolean, val pages: Int) : ScrollSearchOutcome
