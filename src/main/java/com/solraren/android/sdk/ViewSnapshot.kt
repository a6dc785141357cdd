package com.solraren.android.sdk

import com.solraren.android.core.communication.sessionreplay.ViewLight

/**
 * A captured screen: its view tree and the capture it was cut from, with why it was taken ([eligibility]) and
 * the screen it shows ([coordinates]).
 */
internal class ViewSnapshot(val root: ViewLight, val result: ScreenCapturer.ScreenCaptureResult) {
    var eligibility: String = ""
    var coordinates: String = ""
}
