package com.solraren.android.core.utils

/**
 * The [System] calls the SDK makes, as an instance that tests can replace.
 */
open class SystemInstantiable {

    open fun currentTimeMillis(): Long = System.currentTimeMillis()

    open fun identityHashCode(any: Any?): Int = System.identityHashCode(any)
}
