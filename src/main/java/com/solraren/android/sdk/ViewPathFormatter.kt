package com.solraren.android.sdk

import android.view.View
import android.view.ViewGroup

/**
 * The path of a view: its ancestors from the window's root and itself ([ViewIdentifierResolver]), `>` between them.
 */
internal class ViewPathFormatter(private val identifierResolver: ViewIdentifierResolver) {

    fun format(view: View): String {
        val segments = ArrayDeque<String>()
        var current: View? = view
        while (current != null) {
            segments.addFirst(identifierResolver.identify(current))
            current = current.parent as? View
        }
        return segments.joinToString(">")
    }
}

/**
 * A view in a path: its class with `#` and its id's name, or with its index in its parent when it has no id.
 */
internal class ViewIdentifierResolver {

    fun identify(view: View): String {
        val name = view.javaClass.simpleName.ifEmpty { view.javaClass.name }
        val id = ViewIdResolver.resolveResourceEntryName(view, "")
        val parent = view.parent as? ViewGroup
        return when {
            id.isNotEmpty() -> "$name#$id"
            parent != null -> "$name[${parent.indexOfChild(view)}]"
            else -> name
        }
    }
}
