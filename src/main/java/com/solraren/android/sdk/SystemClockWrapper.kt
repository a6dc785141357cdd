package com.solraren.android.sdk

import android.os.SystemClock

/**
 * The [SystemClock] calls the SDK makes, as an instance that tests can replace.
 */
internal open class SystemClockWrapper {
    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
