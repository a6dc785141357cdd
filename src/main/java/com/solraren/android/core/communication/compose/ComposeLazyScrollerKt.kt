/*
 * A callback taking the first and last visible item indexes, either of which may be null.
 */
package com.solraren.android.core.communication.compose

private typealias ComposeOnScrollVisibleItemsIndexesChanged = (startIndex: Int?, stopIndex: Int?) -> Unit
