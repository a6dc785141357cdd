package com.solraren.android.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.solraren.android.core.features.config.model.QualityLevel
import com.solraren.android.core.system.DeviceInfo
import java.lang.ref.WeakReference

/**
 * The screen a capture is taken of: an activity's window, the capturer and the settings it captures with.
 */
internal class ViewContext(
    activity: Activity,
    val snapshotFactory: ScreenCapturer,
    val captureConfig: QualityLevel,
    deviceInfo: DeviceInfo,
) {
    /** What the capture leaves out: the first rule with an outcome for a view decides. */
    class Settings(val filterRules: List<(View) -> ViewIteratorOutcome?>)

    class Inputs(val isHighDensity: Boolean, val maxAllowedCapturesPerSession: Int)

    private val activityReference = WeakReference(activity)
    private val name = "${activity.javaClass.name}@${Integer.toHexString(System.identityHashCode(activity))}"

    val settings = Settings(listOf({ view -> if (view.visibility != View.VISIBLE) ViewIteratorOutcome.SKIP else null }))
    val isHighDensity = deviceInfo.density > 2f
    val maxAllowedCapturesPerSession = MAX_CAPTURES_PER_SESSION

    fun rootView(): ViewGroup? = activityReference.get()?.window?.decorView as? ViewGroup

    /** The screen, one activity instance. */
    fun identifier(): String = name

    private companion object {
        const val MAX_CAPTURES_PER_SESSION = 5_000
    }
}
