/*
 * Contract for a paged Compose scroller that reports its container id, page count, scrollable rect
 * and initial offset, and scrolls page by page for capture.
 */
package com.solraren.android.core.communication.compose

import android.graphics.Rect

internal interface ComposePageScroller : ComposeScroller {
    fun getContainerId(): String

    fun getNumberOfPages(): Int

    fun getScrollabeRect(): Rect?

    suspend fun scrollForCapture(scrollListener: suspend (pageIndex: Int) -> Unit)

    fun getInitialOffset(): Int
}
