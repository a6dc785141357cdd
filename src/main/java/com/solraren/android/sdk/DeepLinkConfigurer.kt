package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.features.preferences.PreferencesStore

internal class DeepLinkConfigurer(
    private val preferencesStore: PreferencesStore,
) {

    private val logger = Logger("ConfigureFromDeepLink")

}
