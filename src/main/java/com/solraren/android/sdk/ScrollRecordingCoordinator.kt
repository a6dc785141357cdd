package com.solraren.android.sdk

import com.solraren.android.core.communication.compose.ComposePageScroller
import kotlinx.coroutines.sync.withLock

internal class ScrollRecordingCoordinator(
    val scrollRecorder: ScrollRecorder,
    val snapshotPausingController: SnapshotPausingController
) {
    /** Scrolls a Compose container page by page, recording each page, with the snapshots paused meanwhile. */
    suspend fun dispatchAction(scroller: ComposePageScroller) = snapshotPausingController.mutex.withLock {
        // Runs under the snapshot mutex, so runExclusive waits for the whole capture; reset drops
        // pages from earlier runs.
        scrollRecorder.reset()
        scroller.scrollForCapture { page ->
            scrollRecorder.record(ScrollSnapshot.ComposeScrollable(scroller.getContainerId(), page, scroller))
        }
    }
}
