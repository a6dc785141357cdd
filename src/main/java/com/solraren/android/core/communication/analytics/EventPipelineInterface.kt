/*
 * Contract for receiving action event builders and registering a SessionProvider.
 */
package com.solraren.android.core.communication.analytics

import com.solraren.android.core.communication.analytics.model.ActionEvent

interface EventPipelineInterface {
    fun emitActionEventBuilder(builder: ActionEvent.Builder<*>)
    fun setSessionProvider(provider: SessionProvider)
}
