package com.solraren.android.sdk

import com.solraren.android.core.communication.sessionreplay.ViewLight
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1

/**
 * Turns a captured view tree into its proto form.
 */
internal object ViewConverter {

    fun convert(light: ViewLight): SessionRecordingV1.View = SessionRecordingV1.View.newBuilder().apply {
        id = light.id
        x = light.posX.toInt()
        y = light.posY.toInt()
        width = light.width
        height = light.height
        masked = light.isMasked
        backgroundColor = light.backgroundColor
        light.viewBitmapHash?.let { bitmapHash = it }
        light.children.forEach { addChildren(convert(it)) }
    }.build()
}
