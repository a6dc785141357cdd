package com.solraren.android.sdk

/**
 * Gives one tracking parameter (name to value) to add to what the SDK sends.
 */
interface TrackingParamProvider {
    fun trackingParam(): Pair<String, String>
}
