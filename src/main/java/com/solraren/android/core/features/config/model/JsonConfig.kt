package com.solraren.android.core.features.config.model

import org.json.JSONObject

/**
 * Configuration documents in their JSON form.
 */
object JsonConfig {

    /**
     * The project's configuration, as the host app hands it in:
     * `{"projectId": 1234, "featureFlags": {"session_recording": true, "heatmap": false}}`.
     */
    class ProjectConfiguration(
        val projectId: Int,
        val featureFlags: Map<String, Boolean>,
    ) {
        companion object {
            fun fromJson(json: String): ProjectConfiguration {
                val root = JSONObject(json)
                val flags = root.optJSONObject("featureFlags") ?: JSONObject()
                return ProjectConfiguration(
                    projectId = root.optInt("projectId"),
                    featureFlags = flags.keys().asSequence().associateWith { flags.getBoolean(it) },
                )
            }
        }
    }
}
