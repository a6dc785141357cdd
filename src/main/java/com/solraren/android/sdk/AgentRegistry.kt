package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger

/**
 * The telemetry agents and where their failures are reported.
 */
internal class AgentRegistry(
    val agents: List<ActionItem>,
    val errorReporter: Logger = Logger("Telemetry"),
)
