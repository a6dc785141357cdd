package com.solraren.android.sdk

/**
 * What a recording gate decides: stop the session, or go on to the next gate.
 */
enum class SessionGateResult {
    PROPAGATE_STOP,
    EVALUATE,
}
