package com.solraren.android.core.communication.compose

/**
 * Scroller of a Compose lazy list (LazyColumn, LazyRow), reached by reflection.
 */
internal interface ComposeLazyScroller : ComposeScroller
