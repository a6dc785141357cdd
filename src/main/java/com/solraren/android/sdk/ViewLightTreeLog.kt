package com.solraren.android.sdk

import java.io.File

/**
 * State of the developer log of captured view trees: the event and tree waiting to be written, how many
 * were written, and the directory the logs go to.
 */
internal class ViewLightTreeLog(val logDirectory: File) {
    var pendingEvent: TrackedEvent? = null
    var pendingTree: String? = null
    var writtenCount: Int = 0
}
