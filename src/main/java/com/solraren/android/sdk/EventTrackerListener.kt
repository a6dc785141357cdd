package com.solraren.android.sdk

/**
 * Told of each session-replay event tracked, and of resets of the tracking.
 */
internal interface EventTrackerListener {
    fun reset()

    fun onTrackedEvent(event: TrackedEvent)
}
