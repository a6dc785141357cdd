package com.solraren.android.analytics.internal.features.clientmode.ui.settings

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.solraren.android.sdk.FeatureFlagsSettingsFragment
import com.solraren.android.sdk.SettingsViewModel

/**
 * The client-mode developer settings screen; its fragments share [settingsViewModel].
 */
internal class SettingsActivity : FragmentActivity() {

    val settingsViewModel: SettingsViewModel by lazy { ViewModelProvider(this)[SettingsViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, FeatureFlagsSettingsFragment())
                .commit()
        }
    }
}
