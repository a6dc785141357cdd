package com.solraren.android.sdk

import org.json.JSONObject

/**
 * An event waiting in the [EventQueue] to be batched, in its JSON form.
 */
internal open class Event(val json: JSONObject)

/** The name the session's trackers give [Event]. */
internal typealias SessionEvent = Event
