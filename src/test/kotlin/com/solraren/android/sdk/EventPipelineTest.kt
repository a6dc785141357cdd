package com.solraren.android.sdk

import com.solraren.android.core.communication.analytics.SessionProvider
import com.solraren.android.core.communication.analytics.model.ActionEvent
import com.solraren.android.core.communication.heap.HeapBridgeInterface
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventPipelineTest {

    @Test
    fun screenViewBuilderReachesHeapBridgeAndSharedFlowWithItsSession() = runBlocking {
        val heapCalls = mutableListOf<String>()
        val bridge = object : HeapBridgeInterface {
            override fun onScreenViewEvent(screenName: String, time: Long, customVars: Map<String, String>, fromHeap: Boolean) {
                heapCalls += "$screenName $customVars $fromHeap"
            }
        }
        val pipeline = EventPipeline()
        pipeline.setSessionProvider(object : SessionProvider {
            override fun synchronizeHeapBridge(actionEvent: ActionEvent) =
                SessionEventProviderImpl().synchronizeHeapBridge(bridge, actionEvent)

            override fun updateSessionIdAndScreenNumber(actionEventBuilder: ActionEvent.Builder<*>) =
                actionEventBuilder.setSessionNumber(3).setScreenCount(2)
        })
        pipeline.start(RuntimeEnvironment.getApplication())
        val delivered = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5000) { pipeline.sharedFlow.first() } }

        pipeline.emitActionEventBuilder(ScreenViewEvent.ScreenViewEventBuilder().apply {
            screenName = "Home"
            customVars = listOf(CustomVar("plan", "gold"))
        })

        val json = delivered.await()
        pipeline.stop(RuntimeEnvironment.getApplication())
        assertEquals("Home", json.getString("screenName"))
        assertEquals(3, json.getInt("sessionNumber"))
        assertEquals(2, json.getInt("screenCount"))
        assertEquals(listOf("Home {plan=gold} false"), heapCalls)
    }

    @Test
    fun etrParameterTurnsTrueOnceAScreenIsEntered() {
        val tracker = EtrScreenEventTracker()
        val provider = EtrTrackingParamProvider(tracker)
        assertEquals("etrp" to "false", provider.trackingParam())
        tracker.onTrackedEvent(ScreenEnteredEvent(0L))
        assertEquals("etrp" to "true", provider.trackingParam())
    }
}
