package com.solraren.android.sdk

import com.solraren.android.core.communication.ScreenViewTracker
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1

internal class EventThrottleFilter(private val screenViewTracker: ScreenViewTracker) {
    private companion object {
        /**
         * List of event numbers that are throttled
         */
        val ignoredEventNumbers = listOf(
            25,
            26,
            21,
            SessionRecordingV1.Event.EventCase.CUSTOM_ERROR.number,
            SessionRecordingV1.Event.EventCase.JS_ERROR.number,
            SessionRecordingV1.Event.EventCase.NETWORK_REQUEST_METRIC.number,
        )

        /**
         * Max number of events that will be sent on the page for one event type
         */
        const val MAX_IGNORED_EVENT_SAME_TYPE = 20
    }

    /**
     * Track the event number count by screen of some events
     */
    private val eventCounts = linkedMapOf<Int, Int>()

    /**
     * Handle the count of the event to determine if it's ready to be filtered
     */
    fun shouldThrottle(eventNumber: Int): Boolean {
        return if (eventNumber in ignoredEventNumbers) {
            if (screenViewTracker.isScreenNumberChanged()) {
                eventCounts.clear()
                screenViewTracker.updateLastScreenNumber()
            }
            val count = eventCounts[eventNumber] ?: 0
            eventCounts[eventNumber] = count + 1
            count >= MAX_IGNORED_EVENT_SAME_TYPE
        } else {
            false
        }
    }

}
