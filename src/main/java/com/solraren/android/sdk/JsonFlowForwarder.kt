package com.solraren.android.sdk

/**
 * Forwards the JSON events of an EventPipeline's flow into its shared flow.
 */
internal class JsonFlowForwarder(
    private val source: EventPipeline
) {
    /**
     * Suspends until source.flow completes, emitting each value into sharedFlow.
     */
    suspend fun forward() {
        source.flow.collect(source.sharedFlow)
    }
}
