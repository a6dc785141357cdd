package com.solraren.android.sdk

/**
 * The path of a gesture's target: its views from the window's root, `>` between them.
 */
internal interface ViewPathProvider {
    val resolvedPath: String

    /** What stands for a missing value in a path. */
    val nullMarker: String
}
