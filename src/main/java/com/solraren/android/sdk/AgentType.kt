package com.solraren.android.sdk

/** The kinds of telemetry agents. */
internal enum class AgentType {
    CUSTOM_EVENT,
}
