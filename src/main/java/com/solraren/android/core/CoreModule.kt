/*
 * Keeps one shared CoreModule in the companion's instance field, built on first request with a
 * preferences store, a configuration reading from that store, and device info.
 */
package com.solraren.android.core

import android.app.Application
import android.content.Context
import com.solraren.android.core.features.config.Configuration
import com.solraren.android.core.features.preferences.PreferencesStore
import com.solraren.android.core.system.DeviceInfo

/**
 * Defines module related to Core features.
 */
class CoreModule private constructor(context: Context) {

    /**
     * Requires [DeviceInfo].
     */
    lateinit var deviceInfo: DeviceInfo
        /**
         * Set only by the companion right after construction; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        private set

    val preferencesStore: PreferencesStore = PreferencesStore(context)
    /**
     * Initializers run in declaration order, so preferencesStore must stay above configuration.
     */
    val configuration: Configuration = Configuration(preferencesStore)

    companion object {

        @JvmStatic
        var instance: CoreModule? = null

        /**
         * Get the instance, or create it safely with the given context.
         */
        @JvmStatic
        @Synchronized
        fun safeInstance(context: Context): CoreModule {
            if (instance == null) {
                val module = CoreModule(context)
                // The cast throws ClassCastException if applicationContext is not an Application.
                module.deviceInfo = DeviceInfo(context.applicationContext as Application)
                instance = module
            }
            return instance!!
        }

        // The given deviceInfo is used only when no module exists yet; otherwise the existing
        // module is returned unchanged.
        fun init(context: Context, deviceInfo: DeviceInfo): CoreModule {
            if (instance == null) {
                val module = CoreModule(context)
                module.deviceInfo = deviceInfo
                instance = module
            }
            return instance!!
        }
    }
}
