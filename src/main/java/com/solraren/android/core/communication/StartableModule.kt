/*
 * Contract for modules started and stopped with a Context.
 */
package com.solraren.android.core.communication

import android.content.Context

interface StartableModule {
    fun start(context: Context)

    fun stop(context: Context)
}
