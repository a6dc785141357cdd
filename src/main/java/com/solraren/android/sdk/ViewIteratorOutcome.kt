package com.solraren.android.sdk

/**
 * What the capture does with a view: capture it with its children, capture it as one view, or leave it out.
 */
internal enum class ViewIteratorOutcome {
    CONTINUE,
    SKIP_CHILDREN,
    SKIP,
}
