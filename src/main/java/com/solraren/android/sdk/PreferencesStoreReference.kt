package com.solraren.android.sdk

import com.solraren.android.core.features.preferences.PreferencesStore

/**
 * Holds a reference to the preferences store.
 */
internal class PreferencesStoreReference(private val preferencesStore: PreferencesStore)
