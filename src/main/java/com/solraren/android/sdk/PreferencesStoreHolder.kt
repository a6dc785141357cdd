package com.solraren.android.sdk

import android.app.Application
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.preferences.PreferencesStore

/** Holds the preferences store of the core module. */
internal class PreferencesStoreHolder(applicationContext: Application) {
    /**
     * Looked up once when the holder is built; the same store is returned afterwards.
     */
    val preferencesStore: PreferencesStore =
        CoreModule.safeInstance(applicationContext).preferencesStore
}
