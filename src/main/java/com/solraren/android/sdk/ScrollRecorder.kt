package com.solraren.android.sdk

/**
 * Records the snapshots of the pages a page-by-page scroll passes, those of the last scroll only.
 */
internal class ScrollRecorder {

    private val snapshots = mutableListOf<ScrollSnapshot>()

    val pages: List<ScrollSnapshot>
        get() = snapshots

    fun reset() {
        snapshots.clear()
    }

    fun record(snapshot: ScrollSnapshot) {
        snapshots += snapshot
    }
}
