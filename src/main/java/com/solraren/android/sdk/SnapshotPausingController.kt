/*
 * Exposes the mutex that ScrollRecordingCoordinator holds to pause snapshots.
 */
package com.solraren.android.sdk

import androidx.annotation.VisibleForTesting

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SnapshotPausingController {
    @VisibleForTesting()
    val mutex = Mutex()

    /**
     * Runs the action only while another caller holds the mutex, then suspends until it is
     * released.
     */
    suspend fun runExclusive(action: () -> (Unit)) {
        if (!mutex.isLocked) {
            return
        }
        action()
        mutex.withLock { }
    }
}
