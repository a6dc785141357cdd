package com.solraren.android.sdk

import android.view.MotionEvent

/**
 * Told of each touch event a window of the app receives ([TouchEventCapturer]).
 */
internal interface TouchEventListener {
    fun onTouchEvent(event: MotionEvent)
}
