/*
 * Keeps a weak reference to the currently resumed activity, so other code can reach the foreground
 * window without keeping that activity alive. The tracker registers itself in init, so it starts
 * tracking on construction. TouchTargetDetector looks it up through the companion instance.
 */
package com.solraren.android.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class CurrentActivityTracker(application: Application) : Application.ActivityLifecycleCallbacks {
    var currentActivity: WeakReference<Activity> = WeakReference(null)

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared on pause, so between one activity pausing and the next one resuming the
        // reference holds null.
        currentActivity = WeakReference(null)
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * While this is null, TouchTargetDetector.detect finds no window and returns an empty
         * registry.
         */
        var instance: CurrentActivityTracker? = null
    }
}

/** The name the screen-view handler gives [CurrentActivityTracker]. */
internal typealias LiveActivityProvider = CurrentActivityTracker
