package com.solraren.android

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import com.solraren.android.analytics.internal.features.clientmode.ui.settings.SettingsActivity
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CsApplicationModuleTest {

    class HomeActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(ListView(this).apply { id = android.R.id.list })
        }
    }

    class CartActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { addView(View(context), 100, 100) })
        }
    }

    @After
    fun tearDown() {
        CsApplicationModule.getInstance()?.stop()
        CoreModule.instance = null
    }

    private fun startSdk(): CsApplicationModule {
        val ready = CountDownLatch(1)
        val module = CsApplicationModule.init(
            RuntimeEnvironment.getApplication(), JsonConfig.ProjectConfiguration.fromJson("""{"projectId": 7}""")
        )!!
        CsApplicationModule.whenReady { ready.countDown() }
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        return module
    }

    @Test
    fun activitiesShownBecomeScreenViewsInOrderWithTheirPathsButNotTheSettingsScreen() {
        val module = startSdk()

        Robolectric.buildActivity(HomeActivity::class.java).setup().pause().stop()
        Robolectric.buildActivity(SettingsActivity::class.java).setup().pause().stop()
        Robolectric.buildActivity(CartActivity::class.java).setup()

        val events = mutableListOf<JSONObject>()
        val deadline = System.currentTimeMillis() + 5000
        while (events.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val batch = module.eventBatchHolder.eventsToBatchProcessor.process().getJSONArray("events")
            for (i in 0 until batch.length()) events += batch.getJSONObject(i)
        }
        assertEquals(
            listOf("app-and://com.solraren.android/Home/list 1", "app-and://com.solraren.android/Cart/id_FrameLayout 2"),
            events.map { "${it.getString("url")} ${it.getInt("screenCount")}" },
        )
    }

    @Test
    fun agentsAreStartedWithTheSdkAndStoppedAndClearedAtStop() {
        val module = startSdk()
        val agents = module.agentRegistry.agents
        assertEquals(listOf(1), agents.map { it.status })

        module.stop()

        assertEquals(listOf(2), agents.map { it.status })
        assertEquals(1, module.actionRunner.primaryItems.size)
        val deadline = System.currentTimeMillis() + 5000
        while (runBlocking { agents.single().buildJson()!!.length() } > 0 && System.currentTimeMillis() < deadline) Thread.yield()
        assertEquals(0, runBlocking { agents.single().buildJson()!!.length() })
    }

    @Test
    fun inClientModeTheOverlayButtonOpensTheSettingsScreen() {
        startSdk()
        CoreModule.instance!!.preferencesStore.putBoolean(PreferencesKey.CLIENT_MODE_ENABLED, true)

        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val buttons = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.flatMap { root ->
            ArrayList<View>().also { root.findViewsWithText(it, "solraren_client_mode_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        }
        buttons.single().performClick()

        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
