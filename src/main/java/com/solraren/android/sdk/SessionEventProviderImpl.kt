/*
 * Answers Heap-related session questions for the analytics layer. It builds a Heap session-start
 * builder from the application's event builder factory and tells Heap screen views and new-session
 * starts apart by builder type and flag. It also forwards screen view events to a Heap bridge, and
 * it keeps no state beyond its logger.
 */
package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.SessionEventProvider
import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.core.communication.heap.HeapBridgeInterface
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.internal.features.initialize.CsApplicationModule
import com.solraren.android.sdk.HeapSessionStartEvent.HeapSessionStartEventBuilder
import com.solraren.android.sdk.ScreenViewEvent.ScreenViewEventBuilder

internal class SessionEventProviderImpl : SessionEventProvider {

    private val logger = Logger("SessionEventProviderImpl")

    override fun createHeapSessionStartEventBuilder(newSession: Boolean): ActionEvent.Builder<*>? {
        val eventBuilders = CsApplicationModule.getInstance()?.eventsBuildersFactory
        // This gives null when the module or the factory is absent. A builder of another type
        // under key -2 would throw on this cast.
        val heapSessionStartBuilder = eventBuilders?.getBuilder(-2) as HeapSessionStartEventBuilder?
        return heapSessionStartBuilder?.apply {
            this.newSession = newSession
        }
    }

    override fun isScreenViewEventFromHeap(builder: ActionEvent.Builder<*>): Boolean {
        return builder is ScreenViewEventBuilder && builder.fromHeap
    }

    override fun shouldStartNewSessionFromHeapSessionStartEvent(builder: ActionEvent.Builder<*>): Boolean {
        // Any builder other than HeapSessionStartEventBuilder yields false.
        return (builder as? HeapSessionStartEventBuilder)?.newSession == true
    }

    override fun synchronizeHeapBridge(heapBridge: HeapBridgeInterface, actionEvent: ActionEvent): ActionEvent {
        if (actionEvent is ScreenViewEvent) {
            logger.d("Pushing screen view event: [ $actionEvent ] through Heap")

            val screenName = actionEvent.screenName ?: ""
            val time = actionEvent.timestamp
            val customVars = actionEvent.customVars;
            // A null name becomes empty and null custom vars become an empty map. If two vars
            // share a name, the last value wins.
            val customVarsHashMap = customVars?.associate { Pair(it.name, it.value) } ?: emptyMap()

            heapBridge.onScreenViewEvent(screenName, time, customVarsHashMap, actionEvent.fromHeap)
        }

        // The event is returned unchanged whether or not it was pushed.
        return actionEvent
    }
}
