package com.solraren.android.sdk

import android.view.View
import com.solraren.android.core.communication.sessionreplay.ViewLight

/**
 * Told of each view a screen capture takes.
 */
internal fun interface ViewCaptureCallback {
    fun onViewCaptured(view: View, light: ViewLight)
}
