package com.solraren.android.sdk

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Window
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Captures the touches of the shown activity's window: while listeners are registered, its window's callback is
 * wrapped to tell them of each touch event before the activity gets it. Windows are touched on the main thread.
 */
internal class TouchEventCapturer(private val activityProvider: LiveActivityProvider) {

    private val listeners = CopyOnWriteArraySet<TouchEventListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val hooked = WeakHashMap<Window, WeakReference<Window.Callback>>()

    /** Registers [listener] (once) and hooks the window of the activity shown. */
    fun registerForTouchEvents(listener: TouchEventListener) {
        listeners.add(listener)
        onMain { activityProvider.currentActivity.get()?.window?.let(::hook) }
    }

    /** Unregisters [listener]; without listeners, the windows get their callbacks back. */
    fun remove(listener: TouchEventListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) onMain(::unhookAll)
    }

    private fun hook(window: Window) {
        val callback = window.callback ?: return
        if (callback is Hook) return
        hooked[window] = WeakReference(callback)
        window.callback = Hook(callback)
    }

    private fun unhookAll() {
        if (listeners.isNotEmpty()) return
        hooked.forEach { (window, ref) -> ref.get()?.let { if (window.callback is Hook) window.callback = it } }
        hooked.clear()
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private inner class Hook(private val callback: Window.Callback) : Window.Callback by callback {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            listeners.forEach { it.onTouchEvent(event) }
            return callback.dispatchTouchEvent(event)
        }
    }
}
