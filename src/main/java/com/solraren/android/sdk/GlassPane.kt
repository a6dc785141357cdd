package com.solraren.android.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.solraren.android.analytics.internal.features.clientmode.ui.settings.SettingsActivity

/**
 * Lies over the activities of the app while it [cover]s it: each activity shown is a screen change, queued in
 * [ScreenViewEventsHandler] once its window is laid out. The SDK's own settings screen is not tracked.
 */
internal class GlassPane(private val application: Application) : Application.ActivityLifecycleCallbacks {

    fun cover() {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun remove() {
        application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        val timestamp = System.currentTimeMillis()
        val event = ScreenChangeEvent(null, null, activity !is SettingsActivity, timestamp)
        // posted to the window's view: it runs after the window's first layout pass
        activity.window?.decorView?.post { ScreenViewEventsHandler.screenChanged(event) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
