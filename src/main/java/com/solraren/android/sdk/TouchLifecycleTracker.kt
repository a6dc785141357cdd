/*
 * Feeds screen touches from the TouchEventCapturer into a GestureProcessor, which has this tracker
 * as its touchListener, and appends SessionEvents passed to enqueueEvent to the EventQueue's
 * events list. Touch registration also follows activity resume and pause, so touches are taken
 * only while an activity is in the foreground. unregister undoes every hookup made in init.
 */
package com.solraren.android.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.MotionEvent

import com.solraren.android.core.utils.SystemInstantiable

/**
 * This class is responsible for retrieving screen touch events using ActivityLifecycleCallbacks.
 */
internal class TouchLifecycleTracker(
    private val application: Application,
    private val captureTouchEvent: TouchEventCapturer,
    private val eventsProvidersManager: EventQueue
) : TouchEventListener, SessionEventListener, Application.ActivityLifecycleCallbacks, EventCallback {

    private val gestureProcessor = GestureProcessor(application, SystemInstantiable())

    init {
        // The capturer registration here covers touches that arrive before the first
        // onActivityResumed callback.
        application.registerActivityLifecycleCallbacks(this)
        captureTouchEvent.registerForTouchEvents(this)
        gestureProcessor.touchListener = this
    }

    override fun enqueueEvent(event: SessionEvent) {
        // Locks the queue object itself, so other code synchronizing on the same EventQueue cannot
        // interleave with this add.
        synchronized(eventsProvidersManager) {
            eventsProvidersManager.events.add(event)
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {
        captureTouchEvent.registerForTouchEvents(this)
    }

    override fun onActivityPaused(activity: Activity) {
        // Touches stop flowing while the activity is paused; onActivityResumed registers again.
        captureTouchEvent.remove(this)
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    @Synchronized override fun onTouchEvent(event: MotionEvent) {
        gestureProcessor.onTouchEvent(event)
    }

    @Synchronized override fun unregister() {
        application.unregisterActivityLifecycleCallbacks(this)
        captureTouchEvent.remove(this)
        gestureProcessor.touchListener = null
    }
}
