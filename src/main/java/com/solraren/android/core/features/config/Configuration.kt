package com.solraren.android.core.features.config

import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.core.features.preferences.PreferencesStore

/**
 * Holds the project configuration and the feature flags in force.
 */
class Configuration(private val preferencesStore: PreferencesStore) {

    /**
     * The project configuration handed in at start, null until then.
     */
    var projectConfiguration: JsonConfig.ProjectConfiguration? = null

    val featureFlags = FeatureFlags()

    inner class FeatureFlags {

        /**
         * Names of the flags the project configuration sets.
         */
        val names: Set<String>
            get() = projectConfiguration?.featureFlags?.keys.orEmpty()

        /**
         * The developer overrides of the settings screen win over the project configuration when enabled.
         */
        fun isFeatureFlagEnabled(flag: String): Boolean =
            if (preferencesStore.getBoolean(PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_ENABLED, false)) {
                preferencesStore.getStringSet(PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_STATES, setOf())
                    ?.contains(flag) == true
            } else {
                projectConfiguration?.featureFlags?.get(flag) == true
            }
    }
}
