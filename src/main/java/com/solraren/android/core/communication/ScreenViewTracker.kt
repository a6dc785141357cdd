package com.solraren.android.core.communication

/**
 * Tells whether the screen number has changed since it was last taken into account.
 */
class ScreenViewTracker {

    /**
     * Number of the current screen, raised by each screen view.
     */
    var screenNumber: Int = 0

    private var lastScreenNumber: Int = 0

    fun isScreenNumberChanged(): Boolean = screenNumber != lastScreenNumber

    fun updateLastScreenNumber() {
        lastScreenNumber = screenNumber
    }
}
