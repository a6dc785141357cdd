/*
 * Drains queued screen-change events for the current activity. Before passing each event to
 * handleScreenChanged, it writes the event's path, title and custom variables into the processor's
 * shared ScreenViewState. Construction registers this instance as ScreenViewEventsHandler.current
 * and builds the processor with itself as listener. Without a live activity the queue is left
 * untouched for a later call.
 */
package com.solraren.android.sdk

import com.solraren.android.core.features.logging.Logger
import com.solraren.android.core.features.preferences.PreferencesStore
import java.util.concurrent.ConcurrentLinkedQueue

internal class ScreenChangeHandler(
    pathGenerator: PathGenerator,
    val analyticsPipeline: EventPipeline,
    eventsBuildersFactory: EventsBuildersFactory,
    glassPane: GlassPane,
    private val liveActivityProvider: LiveActivityProvider,
    private val preferencesStore: PreferencesStore
) : ScreenViewEventsHandler.Listener {
    private val screenViewProcessor: ScreenViewProcessor

    init {
        val logger = Logger("ScreenView")
        // Assigning here replaces any earlier registered handler, so only the latest instance
        // receives queues.
        ScreenViewEventsHandler.current = this
        screenViewProcessor =
            ScreenViewProcessor(
                pathGenerator = pathGenerator,
                glassPane = glassPane,
                eventsBuildersFactory = eventsBuildersFactory,
                listener = this,
                logger = logger
            )
    }

    var listener: ScreenChangeListener? = null

    override fun handleQueue(queue: ConcurrentLinkedQueue<ScreenChangeEvent>) {
        if (liveActivityProvider.currentActivity.get() != null) {
            processScreenChanges(queue)
        }
    }

    internal fun processScreenChanges(
        queue: ConcurrentLinkedQueue<ScreenChangeEvent>
    ) {
        val activity = liveActivityProvider.currentActivity.get() ?: return
        // Loops until poll returns null, so events added during the loop are handled in the same
        // pass.
        while (true) {
            val event = queue.poll() ?: break
            val title = event.title
            val customVars = event.customVars

            // Worth a note: if the activity has no Window, it cannot be tracked
            if (activity.window == null) {
                screenViewProcessor.logger.w("[handleScreenChanged]: Was called for activity: [" + activity.javaClass.simpleName + "], but the activity did not have a Window")
                // Only this event is skipped; it was already polled off the queue and is dropped.
                continue
            }

            val path = screenViewProcessor.pathGenerator.buildPath(activity, title.orEmpty())
            // The cast throws if the state is not a ScreenViewState; the old path is read before
            // overwriting so both paths reach the processor.
            val state = screenViewProcessor.state as ScreenViewState
            val previousPath = state.path
            state.path = path
            state.title = title
            state.customVars = customVars

            // Coercing the constant 1 into the Int range leaves it 1.
            screenViewProcessor.handleScreenChanged(
                1L.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt(),
                title,
                path,
                customVars,
                event.shouldTrack,
                event.timestamp,
                previousPath
            )
            screenViewProcessor.logger.d(
                if (title != null) "[handleScreenChanged]: Was called for activity: [$activity] and page title [$title]"
                else "[handleScreenChanged]: Was called for activity: [$activity]"
            )
            // Cleared after every processed event, whatever shouldTrack was.
            screenViewProcessor.pending = false
        }
    }
}
