package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.core.features.logging.Logger
import com.solraren.android.sdk.ScreenViewEvent.ScreenViewEventBuilder

/**
 * Turns the screen changes that [listener] takes from the queue into screen-view events of its analytics pipeline,
 * numbering the screens, and tells the listener's [ScreenChangeListener] of each.
 */
internal class ScreenViewProcessor(
    val pathGenerator: PathGenerator,
    val glassPane: GlassPane,
    private val eventsBuildersFactory: EventsBuildersFactory,
    private val listener: ScreenChangeHandler,
    val logger: Logger,
) {
    val state = ScreenViewState()

    /** A screen change is being handled. */
    @Volatile
    var pending = false

    private var screenCount = 0

    fun handleScreenChanged(
        screenCountIncrement: Int,
        title: String?,
        path: String,
        customVars: List<CustomVar>?,
        shouldTrack: Boolean,
        timestamp: Long,
        previousPath: String?,
    ) {
        pending = true
        if (!shouldTrack) {
            logger.d("[handleScreenChanged]: $path is not tracked")
            return
        }
        val builder = eventsBuildersFactory.getBuilder(ActionEvent.SCREEN_VIEW) as? ScreenViewEventBuilder ?: return
        screenCount += screenCountIncrement
        builder.screenName = title
        builder.customVars = customVars
        builder.setUrl(path).setScreenCount(screenCount).setTimestamp(timestamp)
        listener.analyticsPipeline.emitActionEventBuilder(builder)
        listener.listener?.onScreenChanged(previousPath, path)
    }
}
