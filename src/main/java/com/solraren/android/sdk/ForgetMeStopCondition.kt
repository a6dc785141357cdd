/*
 * Reads the forget-me preference on every call and returns PROPAGATE_STOP when it is true, or
 * EVALUATE when it is false or unset.
 */
package com.solraren.android.sdk

import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.core.features.preferences.PreferencesStore

class ForgetMeStopCondition(private val store: PreferencesStore) : () -> SessionGateResult {
    override fun invoke(): SessionGateResult = when {
        store.getBoolean(PreferencesKey.FORGET_ME, false) -> SessionGateResult.PROPAGATE_STOP
        else -> SessionGateResult.EVALUATE
    }
}
