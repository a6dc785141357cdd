/*
 * A node in a UI tree that exposes its exposure exclusion flag, an optional scroll watcher and its
 * children.
 */
package com.solraren.android.core.communication.analytics.model

import com.solraren.android.core.communication.analytics.exposuremetrics.scroll.ScrollWatcher

internal interface UiNode {
    val isExcludedFromExposure: Boolean

    val scrollWatcher: ScrollWatcher?

    val children: List<UiNode>
}
