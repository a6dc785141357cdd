/*
 * Calls stop on each agent of the registry in list order, all inside one try.
 */
package com.solraren.android.sdk

/**
 * Stops all registered agents, reporting any failure.
 */
internal class StopAgentsLambda(
    private val owner: AgentRegistry
) {
    suspend fun run() {
        try {
            // A throwing agent ends the loop, so the agents after it get no stop call.
            owner.agents.forEach { agent ->
                agent.stop()
            }
        } catch (e: Exception) {
            ErrorReporter.report(owner.errorReporter, "Failed to stop agent when terminate Telemetry service", e)
        }
    }
}
