package com.solraren.android.sdk

/**
 * A JavaScript error reported by a web view or a JavaScript host.
 */
internal data class JsErrorEvent(
    val message: String?,
    val filename: String?,
    val pageUrl: String?,
    val lineNumber: Int?,
    val colNumber: Int?,
    val errorSource: String?,
    val relativeTime: Long?,
    val timestamp: Long,
)
