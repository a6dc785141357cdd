package com.solraren.android.sdk

import com.solraren.android.core.communication.compose.ViewNode

/**
 * The path of a Compose node in its tree.
 */
internal object ViewNodePathBuilder {

    /** Adds to [path] the nodes from the root of [node]'s tree to [node], each as `name#id`. */
    fun build(node: ViewNode, path: MutableList<String>) {
        node.parent?.let { build(it, path) }
        path.add("${node.name}#${node.id}")
    }
}
