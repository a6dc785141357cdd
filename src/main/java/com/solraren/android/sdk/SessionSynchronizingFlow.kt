package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow implementation that passes each action event through the session provider.
 */
internal class SessionSynchronizingFlow(
    private val upstream: Flow<ActionEvent>,
    private val pipeline: EventPipeline
) : Flow<ActionEvent?> {
    /**
     * Synchronization failures reach downstream as null values, so collectors see nulls in place
     * of failed events.
     */
    override suspend fun collect(collector: FlowCollector<ActionEvent?>) {
        upstream.collect(SessionSyncCollector(collector, pipeline))
    }
}
