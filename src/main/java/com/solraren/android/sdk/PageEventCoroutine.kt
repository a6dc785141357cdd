/*
 * Passes the stored scroll info builder to the host's recycler scroll handler whenever scroll
 * runs.
 */
package com.solraren.android.sdk

internal class PageEventCoroutine(
    private val host: ScrollHost,
    private val event: ScrollRequestHandler.ScrollInfoBuilder,
) {
    suspend fun scroll() {
        host.recyclerScrollHandler.dispatchEvent(event)
    }
}
