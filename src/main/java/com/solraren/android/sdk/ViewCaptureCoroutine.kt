/*
 * Builds one ViewSnapshot of the host's root view by passing the host's factory, filter rules,
 * capture config and density and capture-limit inputs to the snapshot factory. Afterwards it
 * stamps the result with the caller's tag and the host's identifier.
 */
package com.solraren.android.sdk

import android.view.ViewGroup

/**
 * Coroutine body capturing a snapshot of the host's root view
 */
internal class ViewCaptureCoroutine(
    private val host: ViewContext,
    private val style: ViewIteratorOutcome,
    private val callback: ViewCaptureCallback,
    private val tag: String,
) {

    fun run(): ViewSnapshot? {
        val factory = host.snapshotFactory
        // Without a root view no snapshot is built and run returns null.
        val container: ViewGroup = host.rootView() ?: return null
        val settings = host.settings.filterRules
        val snapshot = factory.create(
            container = container,
            filterRules = settings,
            config = host.captureConfig,
            style = style,
            params = ViewLayoutParams(host.rootView(), false),
            inputs = ViewContext.Inputs(
                isHighDensity = host.isHighDensity,
                maxAllowedCapturesPerSession = host.maxAllowedCapturesPerSession
            ),
            callback = callback
        )

        // These two fields are set after creation, so they overwrite whatever the factory put
        // there.
        snapshot.eligibility = tag
        snapshot.coordinates = host.identifier()
        return snapshot
    }
}
