package com.solraren.android.core.system

import android.app.Application
import android.content.res.Configuration

/**
 * Display facts of the device the SDK runs on.
 */
class DeviceInfo(private val application: Application) {

    enum class Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    val density: Float
        get() = application.resources.displayMetrics.density

    val orientation: Orientation
        get() = when (application.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.PORTRAIT
        }

    fun pixelsToDp(pixels: Int): Int = (pixels / density).toInt()

    override fun toString(): String = "DeviceInfo(density=$density, orientation=$orientation)"
}
