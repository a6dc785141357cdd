package com.solraren.android.sdk

import android.view.View

/**
 * A developer settings screen whose toggles change its [settingsViewModel] and then refresh what it shows.
 */
internal interface SettingsScreenHost {
    val settingsViewModel: SettingsViewModel

    fun refreshPreview(view: View)

    fun refreshStatus(view: View)
}

/** The other name the toggles give [SettingsScreenHost]. */
internal typealias SettingsOwner = SettingsScreenHost
