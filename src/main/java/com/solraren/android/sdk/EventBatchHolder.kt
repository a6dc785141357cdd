/*
 * Wraps a single EventsToBatchProcessor, fixed at construction, for sharing.
 */
package com.solraren.android.sdk

class EventBatchHolder(
    val eventsToBatchProcessor: EventsToBatchProcessor
)
