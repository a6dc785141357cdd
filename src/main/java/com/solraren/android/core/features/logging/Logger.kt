package com.solraren.android.core.features.logging

import android.util.Log

/**
 * Writes the SDK's messages to logcat under one tag.
 */
class Logger(private val tag: String = "Solraren") {

    fun d(message: String) {
        Log.d(tag, message)
    }

    fun w(message: String) {
        Log.w(tag, message)
    }

    fun e(throwable: Throwable, message: String) {
        Log.e(tag, message, throwable)
    }
}
