package com.solraren.examples

import android.os.Looper
import android.view.View
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Runs [ExampleApplication] under Robolectric (through JUnitCore) and prints what the SDK produced.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class, sdk = [35])
class SolrarenExample {

    /** The SDK is stopped with the host app: the next example starts it with its own app. */
    @After
    fun tearDown() {
        CsApplicationModule.getInstance()?.stop()
    }

    @Test
    fun start() {
        // Robolectric has created ExampleApplication and run its onCreate
        println("after Application.onCreate: initialized=${CsApplicationModule.isInitialized} ready=${CsApplicationModule.isReady}")
        val ready = CountDownLatch(1)
        CsApplicationModule.whenReady { ready.countDown() }
        ready.await(10, TimeUnit.SECONDS)
        println("SDK state: initialized=${CsApplicationModule.isInitialized} ready=${CsApplicationModule.isReady}")

        val core = CoreModule.instance ?: return println("no core module")
        val flags = core.configuration.featureFlags
        println("project: ${core.configuration.projectConfiguration?.projectId}")
        println("feature flags in force: " + flags.names.joinToString { "$it=${flags.isFeatureFlagEnabled(it)}" })
        println("device: ${core.deviceInfo}, 300 px = ${core.deviceInfo.pixelsToDp(300)} dp")

        val module = CsApplicationModule.getInstance() ?: return println("no SDK module")
        // this device is in client mode
        core.preferencesStore.putBoolean(PreferencesKey.CLIENT_MODE_ENABLED, true)

        // the host shows its two screens in turn; on the first one, the user taps the client-mode button
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val overlayViews = Shadow.extract<ShadowWindowManagerImpl>(home.get().windowManager).views
        val button = overlayViews.flatMap { root ->
            ArrayList<View>().also { root.findViewsWithText(it, "solraren_client_mode_button", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        }.firstOrNull()
        println("client-mode button over ${home.get().javaClass.simpleName}: ${button?.javaClass?.simpleName}")
        button?.performClick()
        println("the button opened: ${shadowOf(home.get()).nextStartedActivity?.component?.className}")
        home.pause().stop()
        Robolectric.buildActivity(ProductActivity::class.java).setup()

        // the screen views reach the event queue through the pipeline; the batch holder takes them out
        val events = mutableListOf<JSONObject>()
        val deadline = System.currentTimeMillis() + 10_000
        while (events.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val batch = module.eventBatchHolder.eventsToBatchProcessor.process().getJSONArray("events")
            for (i in 0 until batch.length()) events += batch.getJSONObject(i)
            Thread.sleep(20)
        }
        events.forEach {
            println("batched event: action=${it.getInt("eventAction")} screenCount=${it.getInt("screenCount")} url=${it.getString("url")}")
        }

        // stopping the SDK stops its telemetry agents: the JSON they built is logged
        module.stop()
        ShadowLog.getLogsForTag("CsApplicationModule").filter { it.msg.startsWith("Telemetry") }.forEach { println(it.msg) }
    }
}
