package com.solraren.android.sdk

/**
 * Tracks whether a [ScreenEnteredEvent] has been seen since the last reset.
 */
internal class EtrScreenEventTracker : EventTrackerListener {

    /**
     * Becomes true at the first screen-entered event and stays so until reset.
     */
    var etrActive: Boolean = false
        private set

    override fun reset() {
        etrActive = false
    }

    override fun onTrackedEvent(event: TrackedEvent) {
        if (event is ScreenEnteredEvent) {
            etrActive = true
        }
    }
}
