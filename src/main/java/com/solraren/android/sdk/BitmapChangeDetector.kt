package com.solraren.android.sdk

/**
 * Tells whether a view looks different from its last capture: a view whose new hash is similar to its last one
 * ([ViewHash.isSimilarTo]) keeps the last one. Views not captured for more than [keptCaptures] captures are
 * forgotten.
 */
internal class BitmapChangeDetector(private val keptCaptures: Int) {

    private class Entry(val hash: ViewHash, var capture: Int)

    private val lastHashes = HashMap<Long, Entry>()
    private var capture = 0

    /** The hash the view with [viewId] now has: its last one when unchanged, else [hash]. */
    fun track(viewId: Long, hash: ViewHash): ViewHash {
        val last = lastHashes[viewId]
        if (last != null && last.hash.isSimilarTo(hash)) {
            last.capture = capture
            return last.hash
        }
        lastHashes[viewId] = Entry(hash, capture)
        return hash
    }

    fun onCaptureFinished() {
        lastHashes.values.removeAll { capture - it.capture > keptCaptures }
        capture++
    }
}
