package com.solraren.android.sdk

/**
 * Settings of a page-by-page scroll: it stops after [maxPages] pages.
 */
internal data class ScrollConfig(val maxPages: Int = 50)
