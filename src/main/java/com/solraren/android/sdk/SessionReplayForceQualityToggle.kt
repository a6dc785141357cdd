/*
 * Handles the developer switch that forces the session replay quality level: it saves the switch
 * state, copies the selected level's values when forcing is off, and then refreshes the preview
 * and status.
 */
package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.features.config.model.QualityLevel
import com.solraren.android.core.features.preferences.PreferencesKey

internal class SessionReplayForceQualityToggle(
    private val owner: SettingsScreenHost,
    private val view: View,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val vm = owner.settingsViewModel

        vm.preferencesStore.putBoolean(PreferencesKey.DEVELOPER_SESSION_REPLAY_FORCE_QUALITY_LEVEL, enabled)

        // When forcing is off, store the FPS and image quality of the selected quality level.
        if (!enabled) {
            vm.preferencesStore.putInt(
                PreferencesKey.DEVELOPER_SESSION_REPLAY_FPS_VALUE,
                QualityLevel.valueOfIgnoreCase(vm.selectedQualityName()).fps,
            )
            // The stored image quality is the enum ordinal, so reordering QualityLevel changes
            // what this value means.
            vm.preferencesStore.putInt(
                PreferencesKey.DEVELOPER_SESSION_REPLAY_IMAGE_QUALITY_VALUE,
                QualityLevel.valueOfIgnoreCase(vm.selectedQualityName()).ordinal,
            )
        }

        // Both refreshes run whether forcing was turned on or off, after the store writes.
        owner.refreshPreview(view)
        owner.refreshStatus(view)
    }
}
