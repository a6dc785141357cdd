package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher

/**
 * A change of the scroll position of the view that [watcher] tracks.
 */
internal class ScrollUpdate(val watcher: ScrollWatcher)
