/*
 * Forwards each action event after the pipeline's session provider synchronizes it; if
 * synchronizing throws, the error is logged and null is forwarded.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SessionSyncCollector(
    private val collector: FlowCollector<ActionEvent?>,
    private val pipeline: EventPipeline
) : FlowCollector<ActionEvent> {
    override suspend fun emit(value: ActionEvent) {
        collector.emit(
            try {
                // A null provider or a null result forwards the original event.
                pipeline.sessionProvider?.synchronizeHeapBridge(value) ?: value
            } catch (t: Throwable) {
                pipeline.logger.e(t, "Pipeline processing of an action event builder failed!")
                null
            }
        )
    }
}
