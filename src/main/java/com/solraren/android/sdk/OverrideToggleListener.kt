package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.features.preferences.PreferencesKey

/**
 * Turns the developer override of the feature flags on or off, then shows or hides the flags to override.
 */
internal class OverrideToggleListener(
    private val fragment: FeatureFlagsSettingsFragment,
    private val view: View,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        fragment.settingsViewModel.preferencesStore.putBoolean(PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_ENABLED, enabled)
        fragment.populateFeatureFlags(view)
    }
}
