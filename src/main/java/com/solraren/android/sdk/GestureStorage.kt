/*
 * Remembers the window token, pointer id and event type of the latest gesture.
 */
package com.solraren.android.sdk

import android.os.IBinder

import com.solraren.android.core.features.logging.Logger

import java.lang.ref.WeakReference

internal class GestureStorage {

    private val logger = Logger("GestureStorage")

    class GestureWindowInfo(
        windowToken: IBinder,
        val pointerId: Int,
        val eventType: Int
    ) {
        // Weak, so a stored gesture does not keep the window token alive.
        val windowTokenRef = WeakReference(windowToken)
    }

    var lastGesture: GestureWindowInfo? = null
}
