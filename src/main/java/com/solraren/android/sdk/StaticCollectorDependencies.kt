/*
 * Bundles what a static data collector needs: device info, an optional project configuration, a
 * dependencies scanner, a logger tagged StaticCollector and a mutable map for collected data. The
 * application is exposed only as a plain Context.
 */
package com.solraren.android.sdk

import android.app.Application
import android.content.Context
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.system.DeviceInfo

internal class StaticCollectorDependencies(
    val deviceInfo: DeviceInfo,
    val projectConfiguration: JsonConfig.ProjectConfiguration?,
    val dependenciesScanner: DependenciesScanner,
    private val context: Application
) {
    val staticData = HashMap<String, Any>()

    val logger: Logger = Logger("StaticCollector")

    fun getContext(): Context = context
}
