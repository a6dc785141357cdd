package com.solraren.android

import org.robolectric.RuntimeEnvironment
import com.solraren.android.core.CoreModule
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.internal.features.initialize.CsApplicationModule
import com.solraren.android.sdk.CsInitState
import com.solraren.android.sdk.PendingConsumers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CsStartTest {

    @After
    fun tearDown() {
        CsApplicationModule.getInstance()?.stop()
        CoreModule.instance = null
    }

    @Test
    fun startLeavesSdkReadyAndRunsConsumersQueuedBeforeIt() {
        val ran = CountDownLatch(1)
        var consumed: CsApplicationModule? = null
        PendingConsumers.add {
            consumed = it
            ran.countDown()
        }

        val module = CsApplicationModule.init(
            RuntimeEnvironment.getApplication(),
            JsonConfig.ProjectConfiguration.fromJson("""{"projectId": 7, "featureFlags": {"heatmap": true}}"""),
        )

        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertSame(module, consumed)
        assertTrue(CsInitState.isInitialized && CsInitState.isReady)
        assertTrue(CoreModule.instance?.configuration?.featureFlags?.isFeatureFlagEnabled("heatmap") == true)
    }
}
