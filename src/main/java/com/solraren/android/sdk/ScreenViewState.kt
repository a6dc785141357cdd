package com.solraren.android.sdk

/**
 * The screen last viewed: its path, page title and custom variables.
 */
internal class ScreenViewState {
    var path: String? = null
    var title: String? = null
    var customVars: List<CustomVar>? = null
}
