/*
 * Writes the boolean it is invoked with to the developer session-timeout preference through the
 * owner's settings view model.
 */
package com.solraren.android.sdk

import com.solraren.android.core.features.preferences.PreferencesKey

internal class DeveloperTimeoutToggle(private val owner: SettingsOwner) : (Boolean) -> Unit {
    override fun invoke(isEnabled: Boolean) {
        owner.settingsViewModel.preferencesStore.putBoolean(PreferencesKey.DEVELOPER_SESSION_TIMEOUT_TO_0, isEnabled)
    }
}
