package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher

/**
 * The scroll watchers of the scroll containers that the exposure tracking watches.
 */
internal object ScrollWatcherLookup {

    /** The watcher of [view] when it is a watched scroll container, else null. */
    fun findScrollWatcher(view: View): ScrollWatcher? = ExposureMetrics.exposureHelper.scrollWatcherOf(view)
}
