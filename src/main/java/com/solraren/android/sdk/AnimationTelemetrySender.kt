package com.solraren.android.sdk

import com.solraren.android.core.utils.SystemInstantiable

/**
 * State of the telemetry about animations that hold session replay back: the current run of animation
 * ([longAnimationSession]), and the replay link the warning carries.
 */
internal class AnimationTelemetrySender(
    val systemInstantiable: SystemInstantiable,
    val srLinkProvider: SrLinkProvider,
) {
    var longAnimationSession: AnimationSession? = null

    class AnimationSession(val startTimeMillis: Long) {
        var reported = false
    }

    fun interface SrLinkProvider {
        fun getSrLink(): String
    }
}
