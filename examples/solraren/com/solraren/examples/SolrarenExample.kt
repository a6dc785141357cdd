package com.solraren.examples

import com.solraren.android.core.CoreModule
import com.solraren.android.internal.features.initialize.CsApplicationModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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
    }
}
