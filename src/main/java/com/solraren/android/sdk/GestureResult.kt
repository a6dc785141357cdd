package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.communication.analytics.model.FingerAction

/**
 * A gesture classified by a tracker ([type]: a [FingerAction]; [direction] of a swipe, 1 to 4: up, down, left,
 * right) with its [target], the target's label ([extra]) and, for a tap, its [heatmap] position.
 */
internal class GestureResult(
    val type: Int,
    val direction: Int,
    val timestamp: Long,
) {
    var viewRegistry: ViewRegistry<View>? = null
    var target: ViewPathProvider? = null
    var extra: String? = null
    var heatmap: TargetPosition? = null
}
