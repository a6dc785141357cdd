/*
 * Returns PROPAGATE_STOP on every call if enabled was true, else EVALUATE.
 */
package com.solraren.android.sdk

class ConditionalStopCheck(private val enabled: Boolean) : () -> SessionGateResult {
    override fun invoke(): SessionGateResult = when {
        enabled -> SessionGateResult.PROPAGATE_STOP
        else -> SessionGateResult.EVALUATE
    }
}
