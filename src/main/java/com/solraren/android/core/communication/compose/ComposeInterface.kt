package com.solraren.android.core.communication.compose

import android.view.View
import com.solraren.android.core.communication.analytics.model.UiNode

/**
 * What the SDK's Compose module tells of the Compose content of a view (reached by reflection: [com.solraren.android.sdk.ComposeProvider]).
 */
internal interface ComposeInterface {

    /** Whether [view] holds a Compose tree (an AndroidComposeView). */
    fun isComposeRootView(view: View): Boolean

    /** The root node of the Compose tree [view] holds. */
    fun getRootUiNode(view: View): UiNode?

    /** The deepest node of the Compose tree [view] holds under the point ([x], [y]) on screen. */
    fun findTargetNode(view: View, x: Int, y: Int): ViewNode?
}
