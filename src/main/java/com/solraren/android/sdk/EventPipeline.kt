package com.solraren.android.sdk

import android.content.Context
import com.solraren.android.core.communication.StartableModule
import com.solraren.android.core.communication.analytics.EventPipelineInterface
import com.solraren.android.core.communication.analytics.SessionProvider
import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.core.features.logging.Logger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The analytics event pipeline: builders emitted to it are given their session by the [sessionProvider],
 * built ([BuildingActionEventFlow]), synchronized with it ([SessionSynchronizingFlow]) and, while the
 * module is started, forwarded as JSON into [sharedFlow] ([JsonFlowForwarder]). Builders emitted before
 * the start wait for it.
 */
internal class EventPipeline : EventPipelineInterface, StartableModule {

    val logger = Logger("EventPipeline")

    @Volatile
    private var provider: SessionProvider? = null

    val sessionProvider: SessionProvider?
        get() = provider

    private val builders = Channel<ActionEvent.Builder<*>>(Channel.UNLIMITED)

    /** The built events as JSON; one collector at a time. */
    val flow: Flow<JSONObject> = SessionSynchronizingFlow(
        BuildingActionEventFlow(
            builders.receiveAsFlow().map { provider?.updateSessionIdAndScreenNumber(it) ?: it },
            this
        ).filterNotNull(),
        this
    ).filterNotNull().onEach { it.printInfoWhenPushed() }.map { it.toJson() }

    /** The events for their consumers. */
    val sharedFlow = MutableSharedFlow<JSONObject>(extraBufferCapacity = 64)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("EventPipeline"))
    private var forwarding: Job? = null

    override fun emitActionEventBuilder(builder: ActionEvent.Builder<*>) {
        builders.trySend(builder)
    }

    override fun setSessionProvider(provider: SessionProvider) {
        this.provider = provider
    }

    @Synchronized
    override fun start(context: Context) {
        if (forwarding?.isActive != true) {
            forwarding = scope.launch { JsonFlowForwarder(this@EventPipeline).forward() }
        }
    }

    @Synchronized
    override fun stop(context: Context) {
        forwarding?.cancel()
        forwarding = null
    }

    private fun ActionEvent.toJson(): JSONObject = JSONObject()
        .put("uuid", uuid)
        .put("eventAction", eventAction)
        .put("url", url)
        .put("screenCount", screenCount)
        .put("connectionType", connectionType.name)
        .put("carrierId", carrierId)
        .put("orientation", orientation.name)
        .put("originVersion", originVersion)
        .put("sessionNumber", sessionNumber)
        .put("timestamp", timestamp)
        .put("uptime", uptime)
        .also { json ->
            if (this is ScreenViewEvent) {
                json.put("screenName", screenName)
                customVars?.let { vars -> json.put("customVars", JSONObject(vars.associate { it.name to it.value })) }
            }
            if (this is ScrollRequestHandler) {
                json.put("container", container).put("scrollX", scrollX).put("scrollY", scrollY)
                    .put("durationMs", durationMs).put("newItemIds", JSONArray(newItemIds))
            }
        }
}
