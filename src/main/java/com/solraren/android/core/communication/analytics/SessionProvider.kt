/*
 * Contract for syncing a built ActionEvent and for setting session ID and screen number on a
 * builder.
 */
package com.solraren.android.core.communication.analytics

import com.solraren.android.core.communication.analytics.model.ActionEvent

interface SessionProvider {
  fun synchronizeHeapBridge(actionEvent: ActionEvent): ActionEvent

  fun updateSessionIdAndScreenNumber(
    actionEventBuilder: ActionEvent.Builder<*>
  ): ActionEvent.Builder<*>
}
