package com.solraren.android.sdk

/**
 * The events of the session waiting to be batched; who adds or takes events holds the queue's lock.
 */
internal class EventQueue {
    val events = ArrayList<Event>()
}
