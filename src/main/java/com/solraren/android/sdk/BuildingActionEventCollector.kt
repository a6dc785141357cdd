/*
 * Turns each upstream ActionEvent builder into its built event for the wrapped collector; when
 * build() throws, the error is logged and null is forwarded in its place.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent
import kotlinx.coroutines.flow.FlowCollector

internal class BuildingActionEventCollector(
    private val collector: FlowCollector<ActionEvent?>,
    private val pipeline: EventPipeline
) : FlowCollector<ActionEvent.Builder<*>> {
    override suspend fun emit(value: ActionEvent.Builder<*>) {
        // Only build() is guarded; an exception from the downstream emit propagates.
        collector.emit(
            try {
                value.build()
            } catch (t: Throwable) {
                pipeline.logger.e(t, "Pipeline processing of an action event builder failed!")
                null
            }
        )
    }
}
