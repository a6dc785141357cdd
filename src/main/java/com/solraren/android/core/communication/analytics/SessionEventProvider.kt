/*
 * Contract for session handling around Heap event builders: making a session-start builder,
 * classifying builders, and syncing a built ActionEvent with a HeapBridgeInterface.
 */
package com.solraren.android.core.communication.analytics

import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.core.communication.heap.HeapBridgeInterface

interface SessionEventProvider {

  /**
   * The nullable return lets an implementation produce no start builder.
   */
  fun createHeapSessionStartEventBuilder(
    shouldStartNewSession: Boolean
  ): ActionEvent.Builder<*>?

  fun isScreenViewEventFromHeap(builder: ActionEvent.Builder<*>): Boolean

  fun shouldStartNewSessionFromHeapSessionStartEvent(
    builder: ActionEvent.Builder<*>
  ): Boolean

  fun synchronizeHeapBridge(heapBridge: HeapBridgeInterface, actionEvent: ActionEvent): ActionEvent
}
