package com.solraren.android.sdk

internal class ScrollRecordingCoordinator(
    val scrollRecorder: ScrollRecorder,
    val snapshotPausingController: SnapshotPausingController
)
