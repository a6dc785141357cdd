package com.solraren.examples

import android.os.Looper
import android.view.View
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.internal.features.initialize.CsApplicationModule
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import java.time.Duration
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Runs [ExampleApplication] under Robolectric (through JUnitCore) and prints what the SDK produced.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class, sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

        replay(core)

        // stopping the SDK stops its telemetry agents: the JSON they built is logged
        module.stop()
        ShadowLog.getLogsForTag("CsApplicationModule").filter { it.msg.startsWith("Telemetry") }.forEach { println(it.msg) }
    }

    /** Shows a screen, changes its label, backgrounds and foregrounds the app, then turns session_recording off. */
    private fun replay(core: CoreModule) {
        val recorder = CsApplicationModule.getInstance()?.sessionReplayRecorder ?: return println("SDK not started")
        val controller = Robolectric.buildActivity(ScreenActivity::class.java).setup()
        val screen = controller.get()
        idle()
        screen.label.text = "Welcome back, Ada"
        idle()
        controller.pause().stop()
        controller.restart().start().resume()
        idle()

        val names = mapOf(screen.label to "label", screen.image to "image", screen.password to "password")
            .mapKeys { (view, _) -> System.identityHashCode(view).toLong() }
        println("session replay events (Robolectric graphics mode ${ConfigurationRegistry.get(GraphicsMode.Mode::class.java)}):")
        recorder.recordedEvents().forEach { println("  " + describe(it, names)) }
        val resources = recorder.storedResources()
        println("static resources stored: ${resources.size}")
        resources.forEach { println("  hash=${it.hash} ${it.contentType} ${it.resource.size()} bytes") }

        core.preferencesStore.putStringSet(PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_STATES, setOf("heatmap"))
        core.preferencesStore.putBoolean(PreferencesKey.DEVELOPER_OVERRIDE_FEATURE_FLAGS_ENABLED, true)
        val before = recorder.recordedEvents().size
        screen.label.text = "Goodbye"
        controller.pause().stop()
        idle()
        println("session_recording=${core.configuration.featureFlags.isFeatureFlagEnabled("session_recording")}: " +
            "label changed and app backgrounded, events recorded: ${recorder.recordedEvents().size - before}")
    }

    private fun describe(event: SessionRecordingV1.Event, names: Map<Long, String>): String = when {
        event.hasAppStateChange() -> "app state ${event.appStateChange.stateTransition}"
        event.hasScreenView() -> "screen view"
        event.hasRemovalMutation() -> "removal of view ${event.removalMutation.viewId} ${names[event.removalMutation.viewId].orEmpty()}"
        event.hasInsertionMutation() -> with(event.insertionMutation) {
            val where = if (hasParentViewId()) "into $parentViewId at $indexInParent" else "as the screen"
            "insertion $where:\n" + tree(view, names, "    ")
        }
        else -> event.eventCase.toString()
    }

    private fun tree(view: SessionRecordingV1.View, names: Map<Long, String>, indent: String): String =
        "$indent${view.id} ${names[view.id].orEmpty()} (${view.x},${view.y} ${view.width}x${view.height})" +
            (if (view.masked) " masked" else "") +
            (if (view.bitmapHash.isNotEmpty()) " bitmap=${view.bitmapHash}" else " color=#%08x".format(view.backgroundColor)) +
            view.childrenList.joinToString("") { "\n" + tree(it, names, "$indent  ") }

    private fun idle() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }
}
