package com.solraren.android.sdk

/**
 * Where a tap landed for the heatmap: the [TargetInfo.position] (dp) relative to the reference [TargetInfo.ref]
 * (`[root]`: the screen; `0`: the content of the screen's main scroll container).
 */
internal data class TargetPosition(val targetInfo: TargetInfo) {

    data class TargetInfo(val ref: String, val position: PixelPosition)

    data class PixelPosition(val x: Int, val y: Int)
}
