package com.solraren.android.sdk

import android.app.Application
import android.view.MotionEvent
import com.solraren.android.core.communication.analytics.ActionEventLoggerHelper
import com.solraren.android.core.communication.analytics.model.FingerAction
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.system.DeviceInfo
import com.solraren.android.core.utils.SystemInstantiable
import org.json.JSONObject

/**
 * Turns the touches into gesture events for the [touchListener]: classified and given their target by a
 * [ViewGestureTracker]. An event: `eventAction` (the [FingerAction]), `timestamp`, the target's `path` and last view
 * (`target`), its label (`extra`), a swipe's `direction` and a tap's heatmap `position` (`ref`, `x`, `y` in dp).
 */
internal class GestureProcessor(application: Application, systemInstantiable: SystemInstantiable) {

    private val logger = Logger("GestureProcessor")

    var touchListener: EventCallback? = null

    private val tracker = ViewGestureTracker(
        application,
        TouchTargetDetector(ViewFilters.defaultFilter),
        systemInstantiable,
        ComposeProvider(ComposeProvider.COMPOSE_INTERFACE),
        HeatmapRenderer(DeviceInfo(application)),
    )

    fun onTouchEvent(event: MotionEvent) {
        val result = tracker.onTouchEvent(event) ?: return
        val json = JSONObject()
            .put("eventAction", result.type)
            .put("timestamp", result.timestamp)
        result.target?.resolvedPath?.let { json.put("path", it).put("target", ActionEventLoggerHelper.getFinalViewPath(it)) }
        result.extra?.let { json.put("extra", it) }
        if (result.type == FingerAction.DRAG || result.type == FingerAction.FLICK) {
            json.put("direction", ActionEventLoggerHelper.getDirectionLogText(result.direction))
        }
        result.heatmap?.targetInfo?.let { json.put("position", JSONObject().put("ref", it.ref).put("x", it.position.x).put("y", it.position.y)) }
        logger.d("Gesture: $json")
        touchListener?.enqueueEvent(SessionEvent(json))
    }
}
