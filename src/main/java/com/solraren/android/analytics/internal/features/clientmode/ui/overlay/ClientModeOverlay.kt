package com.solraren.android.analytics.internal.features.clientmode.ui.overlay

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import com.solraren.android.analytics.internal.features.clientmode.ui.settings.SettingsActivity
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.core.features.preferences.PreferencesStore
import com.solraren.android.sdk.FabLayoutListener

/**
 * In client mode ([PreferencesKey.CLIENT_MODE_ENABLED]), the button laid over each activity of the app while it is
 * shown; the button opens the developer settings ([SettingsActivity]).
 */
internal class ClientModeOverlay(
    private val application: Application,
    private val preferencesStore: PreferencesStore,
) : Application.ActivityLifecycleCallbacks {

    lateinit var fabLayout: FrameLayout
        private set
    lateinit var windowManager: WindowManager
        private set
    var screenHeight = 0
    var screenWidth = 0
    private var shown = false

    fun show() {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun hide() {
        application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is SettingsActivity || !preferencesStore.getBoolean(PreferencesKey.CLIENT_MODE_ENABLED, false)) return
        windowManager = activity.windowManager
        fabLayout = FrameLayout(activity).apply {
            addView(Button(activity).apply {
                text = "Solraren"
                contentDescription = BUTTON_DESCRIPTION
                setOnClickListener { activity.startActivity(Intent(activity, SettingsActivity::class.java)) }
            })
            viewTreeObserver.addOnGlobalLayoutListener(FabLayoutListener(this@ClientModeOverlay))
        }
        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.BOTTOM or Gravity.END }
        windowManager.addView(fabLayout, layoutParams)
        shown = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (shown) {
            windowManager.removeViewImmediate(fabLayout)
            shown = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        const val BUTTON_DESCRIPTION = "solraren_client_mode_button"
    }
}
