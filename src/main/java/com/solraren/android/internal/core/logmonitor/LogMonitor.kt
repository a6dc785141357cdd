package com.solraren.android.internal.core.logmonitor

import com.solraren.android.core.features.logging.Logger

/**
 * Reports what the SDK notices going wrong in the host app, with the attributes that locate it.
 */
internal object LogMonitor {

    private val logger = Logger("LogMonitor")

    fun warn(message: String, attributes: Map<String, Any?>) {
        logger.w("$message $attributes")
    }
}
