package com.solraren.android.sdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScrollTrackingTest {

    /** A screen with a 500 px high list of 50 items of 100 px. */
    class ListActivity : Activity() {
        lateinit var list: RecyclerView

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            list = RecyclerView(this).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                        View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100) }
                    ) {}

                    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

                    override fun getItemCount() = 50
                }
            }
            setContentView(FrameLayout(this).apply { addView(list, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 500)) })
        }
    }

    private val events = Collections.synchronizedList(mutableListOf<JSONObject>())
    private lateinit var module: CsApplicationModule
    private lateinit var collecting: Job
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        val ready = CountDownLatch(1)
        module = CsApplicationModule.init(RuntimeEnvironment.getApplication(), JsonConfig.ProjectConfiguration.fromJson("{}"))!!
        CsApplicationModule.whenReady { ready.countDown() }
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        collecting = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            module.eventPipeline.sharedFlow.collect { if (it.getInt("eventAction") == 23) events += it }
        }
        list = Robolectric.buildActivity(ListActivity::class.java).setup().get().list
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        collecting.cancel()
        module.stop()
        CoreModule.instance = null
    }

    @Test
    fun scrollingAListReportsHowFarItScrolledAndTheItemsItShowed() {
        list.scrollBy(0, 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val event = awaitEvents(1).single()
        assertEquals(1000, event.getInt("scrollY"))
        assertEquals("[10,11,12,13,14]", event.getJSONArray("newItemIds").toString())
    }

    @Test
    fun scrollToTargetPagesToAnOffScreenItemAndEndsNotFoundForAMissingOne() {
        assertEquals(ScrollSearchResult(true, 8), scrollTo(40))
        // each page passed is a scroll event with the items it showed, the last one the item searched
        val pages = awaitEvents(8)
        assertTrue(pages.all { it.getInt("scrollY") == 500 })
        assertEquals("[40,41,42,43,44]", pages.last().getJSONArray("newItemIds").toString())

        // the list ends one page further down without item 999
        assertEquals(ScrollSearchResult(false, 1), scrollTo(999))
    }

    private fun scrollTo(itemId: Long): ScrollSearchOutcome? {
        var outcome: Result<ScrollSearchOutcome>? = null
        module.scrollToItem(itemId) { outcome = it }
        val deadline = System.currentTimeMillis() + 5000
        while (outcome == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        return outcome?.getOrThrow()
    }

    private fun awaitEvents(count: Int): List<JSONObject> {
        val deadline = System.currentTimeMillis() + 5000
        while (events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return synchronized(events) { events.toList() }
    }
}
