package com.solraren.android.sdk

import org.json.JSONObject

/**
 * A telemetry agent of the [AgentRegistry]: collects its events while started and gives the stored ones as JSON.
 */
internal interface ActionItem {
    val agentType: AgentType

    /** 1 while started, 2 when stopped. */
    val status: Int

    fun start()

    suspend fun stop()

    suspend fun buildJson(): JSONObject?

    fun clearEvents()
}
