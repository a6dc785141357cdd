package com.solraren.examples

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs [ExampleApplication] (feature flag `heatmap` on) with a screen holding a button, a label and a list (under
 * Robolectric, through JUnitCore): the user taps the button, long-presses the label, swipes the list and taps an item;
 * it prints the gesture events the SDK queued (as its batch holder has them). Then the SDK is started again with
 * `heatmap` off and the button tapped again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class, sdk = [35])
class GestureExample {

    /** A button and a label, 100 px high each, over a 200 px list of 50 items of 100 px. */
    class ShopActivity : Activity() {
        lateinit var button: Button
        lateinit var label: TextView
        lateinit var list: RecyclerView

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            button = Button(this).apply { id = android.R.id.button1; text = "Buy" }
            label = TextView(this).apply { id = android.R.id.text1; text = "Tent, 2 persons" }
            list = RecyclerView(this).apply {
                id = android.R.id.list
                layoutManager = LinearLayoutManager(context)
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                        TextView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100) }
                    ) {}

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                        (holder.itemView as TextView).text = "Item $position"
                    }

                    override fun getItemCount() = 50
                }
            }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(button, 300, 100)
                addView(label, 300, 100)
                addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200))
            })
        }
    }

    private val looper = shadowOf(Looper.getMainLooper())

    /** The SDK is stopped with the host app: the next example starts it with its own app. */
    @After
    fun tearDown() {
        CsApplicationModule.getInstance()?.stop()
    }

    @Test
    fun gestures() {
        var module = awaitReady() ?: return println("SDK not started")
        var shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        looper.idle()

        println("host: the user taps the button, long-presses the label, swipes the list up 180 px, taps the 2nd item shown")
        tap(shop, shop.button, holdMs = 60)
        tap(shop, shop.label, holdMs = 1000)
        val (x, y) = centerOf(shop.list)
        swipe(shop, x, y + 90, x, y - 90)
        looper.idleFor(Duration.ofSeconds(2))
        tap(shop, shop.list.getChildAt(1), holdMs = 60)
        printGestureEvents(module)

        println("host: the SDK starts again with the feature flag heatmap off; the user taps the button")
        module.stop()
        CsApplicationModule.init(
            RuntimeEnvironment.getApplication(),
            JsonConfig.ProjectConfiguration.fromJson("""{"projectId": 4242, "featureFlags": {"heatmap": false}}"""),
        )
        module = awaitReady() ?: return println("SDK not started")
        shop = Robolectric.buildActivity(ShopActivity::class.java).setup().get()
        looper.idle()
        tap(shop, shop.button, holdMs = 60)
        printGestureEvents(module)
    }

    private fun awaitReady(): CsApplicationModule? {
        val ready = CountDownLatch(1)
        CsApplicationModule.whenReady { ready.countDown() }
        ready.await(10, TimeUnit.SECONDS)
        return CsApplicationModule.getInstance()
    }

    private fun centerOf(view: View): Pair<Float, Float> {
        val location = IntArray(2).also(view::getLocationOnScreen)
        return Pair(location[0] + view.width / 2f, location[1] + view.height / 2f)
    }

    private fun tap(activity: Activity, view: View, holdMs: Long) {
        val (x, y) = centerOf(view)
        val downTime = SystemClock.uptimeMillis()
        dispatch(activity, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatch(activity, MotionEvent.obtain(downTime, downTime + holdMs, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A finger moved from ([fromX], [fromY]) to ([toX], [toY]) in 10 steps of 10 ms. */
    private fun swipe(activity: Activity, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val downTime = SystemClock.uptimeMillis()
        dispatch(activity, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        for (step in 1..10) {
            val x = fromX + (toX - fromX) * step / 10
            val y = fromY + (toY - fromY) * step / 10
            val action = if (step < 10) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_UP
            dispatch(activity, MotionEvent.obtain(downTime, downTime + step * 10L, action, x, y, 0))
        }
    }

    /** The event as the activity's window gets it from the input system. */
    private fun dispatch(activity: Activity, event: MotionEvent) {
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
        looper.idle()
    }

    /** Prints the gesture events (tap 6, long press 8, drag 9, flick 10) the batch holder takes from the SDK's queue. */
    private fun printGestureEvents(module: CsApplicationModule) {
        val batch = module.eventBatchHolder.eventsToBatchProcessor.process().getJSONArray("events")
        val gestures = (0 until batch.length()).map(batch::getJSONObject).filter { it.getInt("eventAction") in 6..10 }
        if (gestures.isEmpty()) println("SDK: no gesture event")
        gestures.forEach { println("SDK gesture event: ${it.describe()}") }
    }

    private fun JSONObject.describe() = buildString {
        append("eventAction=${getInt("eventAction")} target=${optString("target")} extra=${optString("extra")}")
        optString("direction").takeIf { it.isNotEmpty() }?.let { append(" direction=$it") }
        optJSONObject("position")?.let { append(" position=$it") }
        append("\n    path=${optString("path")}")
    }
}
