package com.solraren.android.sdk

import android.view.View

/**
 * The views under a touch, one [Entry] per window (from [head] to [tail]), each with the target found among them.
 */
internal class ViewRegistry<V> {

    /** The views of the window of [container] under the touch, parents before children, without the root. */
    class Entry<V>(override val container: View) : ParentHolder {
        val views: MutableList<V> = ArrayList()
        var target: GestureTarget? = null
        var next: Entry<V>? = null
    }

    var head: Entry<V>? = null
    var tail: Entry<V>? = null

    fun add(entry: Entry<V>) {
        tail?.next = entry
        tail = entry
        if (head == null) head = entry
    }
}
