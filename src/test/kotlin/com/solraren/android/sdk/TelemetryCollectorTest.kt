package com.solraren.android.sdk

import com.solraren.android.internal.core.telemetry.event.TelemetryEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryCollectorTest {

    private class Count(override val key: String, val n: Int) : TelemetryEvent {
        override fun merge(other: TelemetryEvent) = Count(key, n + (other as Count).n)
        override fun addTo(json: JSONObject) {
            json.put(key, n)
        }
    }

    @Test
    fun stoppedAgentStoresItsEventsMergedByKeyAndGivesThemAsJson() = runBlocking {
        val emitted = CountDownLatch(1)
        val agent = TelemetryCollector({
            flow {
                emit(Count("crash", 1))
                emit(Count("anr", 1))
                emit(Count("crash", 2))
                emitted.countDown()
            }
        }, EventStorage())
        agent.start()
        assertTrue(emitted.await(5, TimeUnit.SECONDS))

        StopAgentsLambda(AgentRegistry(listOf(agent))).run()

        assertEquals(2, agent.status)
        val json = agent.buildJson()!!
        assertEquals(3, json.getInt("crash"))
        assertEquals(1, json.getInt("anr"))
    }
}
