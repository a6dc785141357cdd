package com.solraren.android.core.features.config

import com.solraren.android.core.CoreModule

/**
 * Whether [flag] is on; false while the core module is not created.
 */
fun CoreModule?.isFeatureFlagEnabled(flag: String): Boolean =
    this?.configuration?.featureFlags?.isFeatureFlagEnabled(flag) == true

/**
 * [isFeatureFlagEnabled] for callers that name the module as an argument.
 */
object ConfigurationExtensions {
    fun isFeatureFlagEnabled(module: CoreModule?, flag: String): Boolean = module.isFeatureFlagEnabled(flag)
}
