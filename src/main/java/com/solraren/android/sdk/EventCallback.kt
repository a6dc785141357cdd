package com.solraren.android.sdk

/**
 * Takes the session events a tracker produced into the session's queue.
 */
internal interface EventCallback {
    fun enqueueEvent(event: SessionEvent)
}
