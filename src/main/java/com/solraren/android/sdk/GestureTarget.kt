package com.solraren.android.sdk

import android.view.View

internal data class GestureTarget(
    val view: View,
    val payload: GestureKind,
    val isUnresponsive: Boolean
) {
    interface GestureKind {}

    companion object {
        val emptyPayload: GestureKind = object : GestureKind {}
    }
}
