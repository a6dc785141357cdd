package com.solraren.android

import org.robolectric.RuntimeEnvironment
import com.solraren.android.core.features.config.Configuration
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.core.features.preferences.PreferencesStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {

    @Test
    fun developerOverrideWinsOverProjectConfigurationWhenEnabled() {
        val store = PreferencesStore(RuntimeEnvironment.getApplication())
        val configuration = Configuration(store)
        configuration.projectConfiguration = JsonConfig.ProjectConfiguration.fromJson(
            """{"featureFlags": {"session_recording": true, "heatmap": false}}"""
        )
        val flags = configuration.featureFlags
        store.putStringSet(PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_STATES, setOf("heatmap"))

        assertTrue(flags.isFeatureFlagEnabled("session_recording"))
        assertFalse(flags.isFeatureFlagEnabled("heatmap"))

        store.putBoolean(PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_ENABLED, true)

        assertFalse(flags.isFeatureFlagEnabled("session_recording"))
        assertTrue(flags.isFeatureFlagEnabled("heatmap"))
    }
}
