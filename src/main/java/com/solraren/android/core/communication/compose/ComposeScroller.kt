package com.solraren.android.core.communication.compose

/**
 * Marker interface Scroller.
 * Classes implementing scrollers have to implements this interface.
 */
internal interface ComposeScroller
