package com.solraren.android.sdk

/**
 * The hashes of the bitmaps already handed on for storage (the latest [maxSize]), so that a bitmap is encoded
 * and stored once.
 */
internal class BitmapHashCache(private val maxSize: Int = 500) {

    private val hashes = object : LinkedHashMap<String, Unit>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Unit>) = size > maxSize
    }

    /** Adds [hashKey]; answers whether it is new. */
    fun add(hashKey: String): Boolean = hashes.put(hashKey, Unit) == null
}
