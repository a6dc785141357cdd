/*
 * Reports the tracker's current etrActive flag as the "etrp" parameter, "true" or "false".
 */
package com.solraren.android.sdk

internal class EtrTrackingParamProvider(private val etrScreenEventTracker: EtrScreenEventTracker) : TrackingParamProvider {
    override fun trackingParam(): Pair<String, String> = "etrp" to etrScreenEventTracker.etrActive.toString()
}
