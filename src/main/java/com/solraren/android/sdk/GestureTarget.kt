package com.solraren.android.sdk

import android.view.View

internal data class GestureTarget(
    val view: View,
    val payload: GestureKind,
    val isUnresponsive: Boolean
) {
    /** A [view] as a target of its own, responsive, without payload. */
    constructor(view: View) : this(view, emptyPayload, false)

    interface GestureKind {}

    companion object {
        /**
         * One shared instance; every target built from a view alone uses this same payload.
         */
        val emptyPayload: GestureKind = object : GestureKind {}
    }
}

/** The name the bridge gives a [GestureTarget] of a view alone. */
internal typealias PlainGestureTarget = GestureTarget
