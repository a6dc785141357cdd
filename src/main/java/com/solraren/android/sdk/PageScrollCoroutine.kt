/*
 * Each call to scroll hands the stored Compose page scroller to the host's scroll coordinator as
 * an action.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.compose.ComposePageScroller

internal class PageScrollCoroutine(
    private val host: ScrollHost,
    private val scroller: ComposePageScroller,
) {
    suspend fun scroll() {
        host.scrollCoordinator.dispatchAction(scroller)
    }
}
