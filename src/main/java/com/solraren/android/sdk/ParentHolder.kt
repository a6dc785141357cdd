package com.solraren.android.sdk

import android.view.View

/**
 * Holds a [container] view: the views whose parent is its root view are the top views of its window.
 */
internal interface ParentHolder {
    val container: View
}
