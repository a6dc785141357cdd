package com.solraren.android.sdk

import android.os.SystemClock

/**
 * Holds its creation time and the times of later marks.
 */
internal class SystemClockTimer(val systemClockInstantiable: SystemClockWrapper) {
    val startTime = systemClockInstantiable.elapsedRealtime()
    /**
     * The marks stay zero until assigned and use the same clock as startTime.
     */
    var firstMarkTime: Long = 0
    var secondMarkTime: Long = 0
    var thirdMarkTime: Long = 0
    var fourthMarkTime: Long = 0
    var fifthMarkTime: Long = 0
}
