package com.solraren.android.core.communication.heap

/**
 * The bridge to the Heap analytics SDK running beside this one: it is told of each screen view.
 */
interface HeapBridgeInterface {
    fun onScreenViewEvent(screenName: String, time: Long, customVars: Map<String, String>, fromHeap: Boolean)
}
