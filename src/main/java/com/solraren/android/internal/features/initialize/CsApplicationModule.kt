package com.solraren.android.internal.features.initialize

import android.app.Application
import com.solraren.android.core.CoreModule
import com.solraren.android.core.communication.StartableModule
import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.sdk.AppContextGuard
import com.solraren.android.sdk.CsInitState
import com.solraren.android.sdk.EventPipeline
import com.solraren.android.sdk.EventsBuildersFactory
import com.solraren.android.sdk.HeapSessionStartEvent.HeapSessionStartEventBuilder
import com.solraren.android.sdk.PendingConsumers
import com.solraren.android.sdk.ScreenViewEvent.ScreenViewEventBuilder
import com.solraren.android.sdk.SessionReplayRecorder
import kotlinx.coroutines.launch

/**
 * The app-level module of the SDK, created once for the host's [Application].
 */
class CsApplicationModule private constructor(val application: Application) {

    internal val eventsBuildersFactory = EventsBuildersFactory(
        mapOf(
            ActionEvent.SCREEN_VIEW to ::ScreenViewEventBuilder,
            ActionEvent.HEAP_SESSION_START to ::HeapSessionStartEventBuilder,
        )
    )

    /**
     * The analytics event pipeline, forwarding while the SDK is started.
     */
    internal val eventPipeline = EventPipeline()

    /**
     * Session replay: records the screen as protobuf events while its gates allow it.
     */
    val sessionReplayRecorder = SessionReplayRecorder()

    /**
     * The modules started with the SDK and stopped with it.
     */
    private val startableModules: List<StartableModule> = listOf(eventPipeline, sessionReplayRecorder)

    /**
     * Stops the started modules; [init] may start the SDK again.
     */
    fun stop() {
        startableModules.forEach { it.stop(application) }
        CsInitState.isReady = false
        CsInitState.isInitialized = false
        instance = null
    }

    companion object {
        private val logger = Logger("CsApplicationModule")

        @Volatile
        private var instance: CsApplicationModule? = null

        @JvmStatic
        fun getInstance(): CsApplicationModule? = instance

        @JvmStatic
        val isInitialized: Boolean
            get() = CsInitState.isInitialized

        @JvmStatic
        val isReady: Boolean
            get() = CsInitState.isReady

        /**
         * Runs [consumer] once the SDK is initialized and ready, at once if it already is.
         */
        @JvmStatic
        fun whenReady(consumer: (CsApplicationModule) -> Unit) {
            PendingConsumers.add(consumer)
        }

        /**
         * Starts the SDK with the configuration the host app ships; call it from [Application.onCreate].
         * The core module is created and the modules started on the init coroutine, then the SDK is ready
         * and the consumers that were waiting for it run.
         */
        @JvmStatic
        @Synchronized
        fun init(application: Application, projectConfiguration: JsonConfig.ProjectConfiguration): CsApplicationModule? {
            instance?.let { return it }
            if (!AppContextGuard().isEnabled(application)) {
                logger.w("Not started: ${application.packageName} is not the app's main process")
                return null
            }
            val module = CsApplicationModule(application)
            instance = module
            CsInitState.isInitialized = true
            CsInitState.initScope.launch(CsInitState.ioDispatcher) {
                CoreModule.safeInstance(application).configuration.projectConfiguration = projectConfiguration
                module.startableModules.forEach { it.start(application) }
                CsInitState.isReady = true
                CsInitState.flushPendingConsumers()
            }
            return module
        }
    }
}
