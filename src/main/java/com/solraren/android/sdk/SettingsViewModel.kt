package com.solraren.android.sdk

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.config.model.QualityLevel
import com.solraren.android.core.features.preferences.PreferencesStore
import java.io.File

/**
 * State of the developer settings screens: the SDK's preferences, where the developer overrides go.
 */
internal class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val coreModule = CoreModule.safeInstance(application)

    val preferencesStore: PreferencesStore = coreModule.preferencesStore

    /** Names of the project's feature flags, each of which can be overridden. */
    val featureFlags: List<String>
        get() = coreModule.configuration.featureFlags.names.sorted()

    /** The session-replay quality level picked on the screen. */
    var selectedQuality: QualityLevel = QualityLevel.MEDIUM

    val viewLightTreeLog = ViewLightTreeLog(File(application.filesDir, "cs/viewlight"))

    fun selectedQualityName(): String = selectedQuality.name
}
