package com.solraren.android.sdk

/**
 * What scrolls a container page by page: the items of its container and the recording of its pages.
 */
internal interface ScrollHost {
    val recyclerScrollHandler: RecyclerScrollHandler

    val scrollCoordinator: ScrollRecordingCoordinator
}
