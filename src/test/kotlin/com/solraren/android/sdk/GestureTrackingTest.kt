package com.solraren.android.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GestureTrackingTest {

    /** A button over a label, 100 px high each. */
    class FormActivity : Activity() {
        lateinit var button: Button
        lateinit var label: TextView

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            button = Button(this).apply { id = android.R.id.button1; text = "Buy" }
            label = TextView(this).apply { text = "Tent" }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(button, 200, 100)
                addView(label, 200, 100)
            })
        }
    }

    private lateinit var module: CsApplicationModule
    private lateinit var activity: FormActivity

    @After
    fun tearDown() {
        module.stop()
        CoreModule.instance = null
    }

    private fun start(heatmap: Boolean) {
        val ready = CountDownLatch(1)
        module = CsApplicationModule.init(
            RuntimeEnvironment.getApplication(),
            JsonConfig.ProjectConfiguration.fromJson("""{"featureFlags": {"heatmap": $heatmap}}"""),
        )!!
        CsApplicationModule.whenReady { ready.countDown() }
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        activity = Robolectric.buildActivity(FormActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTapOnAButtonIsATapEventNamingItsPathAndPosition() {
        start(heatmap = true)
        val (x, y) = centerOf(activity.button)

        gesture(x, y, x, y, durationMs = 50)

        val tap = gestureEvents().single()
        assertEquals(6, tap.getInt("eventAction"))
        assertTrue(tap.getString("path"), tap.getString("path").endsWith(">LinearLayout[0]>Button#button1"))
        assertEquals("Buy", tap.getString("extra"))
        val position = tap.getJSONObject("position")
        assertEquals("[root]", position.getString("ref"))
        val dp = CoreModule.instance!!.deviceInfo
        assertEquals(listOf(dp.pixelsToDp(x.toInt()), dp.pixelsToDp(y.toInt())), listOf(position.getInt("x"), position.getInt("y")))
    }

    @Test
    fun aSwipeIsClassifiedAsASwipeAndAHeldTouchAsALongPress() {
        start(heatmap = true)
        val (x, y) = centerOf(activity.label)

        gesture(x, y, x, y - 150, durationMs = 100)
        gesture(x, y, x, y, durationMs = 1000)

        val (swipe, longPress) = gestureEvents()
        assertEquals(10, swipe.getInt("eventAction"))
        assertEquals("Up", swipe.getString("direction"))
        assertEquals(8, longPress.getInt("eventAction"))
        assertEquals("Tent", longPress.getString("extra"))
    }

    @Test
    fun withTheHeatmapFlagOffNoGestureIsTracked() {
        start(heatmap = false)
        val (x, y) = centerOf(activity.button)

        gesture(x, y, x, y, durationMs = 50)

        assertEquals(emptyList<JSONObject>(), gestureEvents())
    }

    private fun centerOf(view: View): Pair<Float, Float> {
        val location = IntArray(2).also(view::getLocationOnScreen)
        return Pair(location[0] + view.width / 2f, location[1] + view.height / 2f)
    }

    /** A finger put at ([fromX], [fromY]) and lifted at ([toX], [toY]) [durationMs] later, as the window gets it. */
    private fun gesture(fromX: Float, fromY: Float, toX: Float, toY: Float, durationMs: Long) {
        val downTime = SystemClock.uptimeMillis()
        for (event in listOf(
            MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0),
            MotionEvent.obtain(downTime, downTime + durationMs, MotionEvent.ACTION_UP, toX, toY, 0),
        )) {
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun gestureEvents(): List<JSONObject> {
        val batch = module.eventBatchHolder.eventsToBatchProcessor.process().getJSONArray("events")
        return (0 until batch.length()).map(batch::getJSONObject).filter { it.getInt("eventAction") in 6..10 }
    }
}
