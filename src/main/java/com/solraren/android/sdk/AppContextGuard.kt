package com.solraren.android.sdk

import android.content.Context

class AppContextGuard {

    private val gate = ContextChecker()

    /**
     * Checks the application context, so every context of one app gets the same answer.
     */
    fun isEnabled(context: Context): Boolean {
        // if we don't have a context checker, every context is accepted.
        return gate?.check(context.applicationContext) ?: true
    }
}
