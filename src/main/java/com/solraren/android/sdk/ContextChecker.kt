package com.solraren.android.sdk

import android.app.Application
import android.content.Context

/**
 * Accepts the application context of the app's main process only.
 */
internal class ContextChecker {
    fun check(context: Context): Boolean =
        context is Application && Application.getProcessName() == context.packageName
}
