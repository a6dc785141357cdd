package com.solraren.examples

import android.app.Application
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.internal.features.initialize.CsApplicationModule

/**
 * A host app: it starts the SDK in onCreate with the project configuration it ships.
 */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        CsApplicationModule.init(this, JsonConfig.ProjectConfiguration.fromJson(PROJECT_CONFIGURATION))
    }

    companion object {
        const val PROJECT_CONFIGURATION =
            """{"projectId": 4242, "featureFlags": {"session_recording": true, "heatmap": true, "heatmap_compose": false}}"""
    }
}
