package com.solraren.examples

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solraren.android.internal.features.initialize.CsApplicationModule
import com.solraren.android.sdk.ScrollSearchOutcome
import com.solraren.android.sdk.ScrollSearchResult
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Runs [ExampleApplication] with a screen holding a list (under Robolectric, through JUnitCore): the host scrolls the
 * list, then asks the SDK to scroll to an item; it prints the scroll events the SDK pushed into its event pipeline
 * (its log) and the outcome of each search.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class, sdk = [35])
class ScrollExample {

    /** A screen with a list of 50 items, 100 px each, 500 px high. */
    class ListActivity : Activity() {
        lateinit var list: RecyclerView

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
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
            setContentView(FrameLayout(this).apply { addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 500)) })
        }
    }

    private val looper = shadowOf(Looper.getMainLooper())
    private var printed = 0

    /** The SDK is stopped with the host app: the next example starts it with its own app. */
    @After
    fun tearDown() {
        CsApplicationModule.getInstance()?.stop()
    }

    @Test
    fun scroll() {
        val ready = CountDownLatch(1)
        CsApplicationModule.whenReady { ready.countDown() }
        ready.await(10, TimeUnit.SECONDS)
        val module = CsApplicationModule.getInstance() ?: return println("SDK not started")
        val list = Robolectric.buildActivity(ListActivity::class.java).setup().get().list
        looper.idle()

        println("host: a list of 50 items of 100 px in 500 px; it scrolls the list down 1000 px, then 350 px")
        list.scrollBy(0, 1000)
        looper.idleFor(Duration.ofSeconds(1))
        list.scrollBy(0, 350)
        looper.idleFor(Duration.ofSeconds(1))
        printScrollEvents(2)

        for (itemId in listOf(40L, 999L)) {
            println("host: scroll to item $itemId")
            var outcome: Result<ScrollSearchOutcome>? = null
            module.scrollToItem(itemId) { outcome = it }
            val deadline = System.currentTimeMillis() + 10_000
            while (outcome == null && System.currentTimeMillis() < deadline) looper.idle()
            (outcome?.getOrNull() as? ScrollSearchResult)?.let { printScrollEvents(it.pages) }
            println("search for item $itemId: ${outcome?.fold({ it.toString() }, { "failed: ${it.message}" })}")
        }
    }

    /** Prints the next [count] scroll events the SDK pushed (they are pushed on its pipeline's thread). */
    private fun printScrollEvents(count: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        var pushed = emptyList<String>()
        while (System.currentTimeMillis() < deadline) {
            pushed = ShadowLog.getLogsForTag("Solraren").map { it.msg }.filter { it.startsWith("Scroll pushed") }
            if (pushed.size >= printed + count) break
            Thread.sleep(10)
        }
        pushed.drop(printed).forEach { println("SDK: $it") }
        printed = pushed.size
    }
}
