/*
 * Adapts a flow of builders so that each collect call collects upstream anew and sends every item
 * through BuildingActionEventCollector, yielding events or nulls.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow implementation that converts ActionEvent.Builder to ActionEvent.
 */
internal class BuildingActionEventFlow(
    private val upstream: Flow<ActionEvent.Builder<*>>,
    private val pipeline: EventPipeline
) : Flow<ActionEvent?> {
    override suspend fun collect(collector: FlowCollector<ActionEvent?>) {
        upstream.collect(BuildingActionEventCollector(collector, pipeline))
    }
}
