package com.solraren.android.sdk

/**
 * A listener that turns what the app does into session events, until it is unregistered.
 */
internal interface SessionEventListener {
    fun unregister()
}
