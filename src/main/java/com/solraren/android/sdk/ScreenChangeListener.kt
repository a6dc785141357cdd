package com.solraren.android.sdk

/**
 * Told of each screen view, with the path of the screen before it (null for the first one).
 */
internal fun interface ScreenChangeListener {
    fun onScreenChanged(previousPath: String?, path: String)
}
