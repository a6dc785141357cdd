/*
 * One-shot global layout listener that stores a screen size on a client mode overlay. On its first
 * layout pass it measures the visible window frame of the overlay's root view, or reads full
 * display metrics when the overlay has no size stored yet. It writes height and width to the
 * overlay and then unregisters itself.
 */
package com.solraren.android.sdk

import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import com.solraren.android.analytics.internal.features.clientmode.ui.overlay.ClientModeOverlay

internal class FabLayoutListener(private val fabOverlay: ClientModeOverlay) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val newScreenSize = with(fabOverlay) {
            val rect = fabLayout.rootView?.run { Rect().apply { getWindowVisibleDisplayFrame(this) } }
            // A missing root view gives a 0 by 0 frame here.
            val displayHeight = rect?.height() ?: 0
            val displayWidth = rect?.width() ?: 0
            // If either stored dimension is 0, the display metrics are used instead of the visible
            // frame, so an empty frame is never stored on that path.
            if (screenHeight == 0 || screenWidth == 0) {
                val displayMetrics = DisplayMetrics().also {
                    windowManager.defaultDisplay.getMetrics(it)
                }
                displayMetrics.heightPixels to displayMetrics.widthPixels
            } else {
                displayHeight to displayWidth
            }
        }

        fabOverlay.apply {
            screenHeight = newScreenSize.first
            screenWidth = newScreenSize.second
        }

        // Removing itself means the listener runs once per registration, and later layouts cannot
        // overwrite the size.
        fabOverlay.fabLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
