package com.solraren.android.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solraren.android.core.CoreModule
import com.solraren.android.core.communication.sessionreplay.ViewLight
import com.solraren.android.core.features.config.model.JsonConfig
import com.solraren.android.core.features.preferences.PreferencesKey
import com.solraren.android.core.system.DeviceInfo
import com.solraren.android.internal.features.initialize.CsApplicationModule
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import com.solraren.proto.sessionreplay.v1.SessionRecordingV1.Event.EventCase
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionReplayRecorderTest {

    class ScreenActivity : Activity() {
        lateinit var label: TextView
        lateinit var password: EditText

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            label = TextView(this).apply { text = "Hello" }
            password = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setText("secret")
            }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(label)
                addView(ImageView(this@ScreenActivity).apply { setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)) })
                addView(password)
            })
        }
    }

    @After
    fun tearDown() {
        CsApplicationModule.getInstance()?.stop()
        CoreModule.instance = null
    }

    private fun start(sessionRecording: Boolean): SessionReplayRecorder {
        val ready = CountDownLatch(1)
        CsApplicationModule.whenReady { ready.countDown() }
        val module = CsApplicationModule.init(
            RuntimeEnvironment.getApplication(),
            JsonConfig.ProjectConfiguration.fromJson("""{"projectId": 7, "featureFlags": {"session_recording": $sessionRecording}}"""),
        )!!
        assertTrue(ready.await(5, TimeUnit.SECONDS))
        return module.sessionReplayRecorder
    }

    /** Runs the main looper (captures wait for the capture interval) until [condition] or 5 s. */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        } while (!condition() && System.currentTimeMillis() < deadline)
    }

    private fun SessionRecordingV1.View.flatten(): List<SessionRecordingV1.View> = listOf(this) + childrenList.flatMap { it.flatten() }

    private fun View.id() = System.identityHashCode(this).toLong()

    @Test
    fun screenIsInsertedWithItsViewsAndAChangedLabelIsRemovedAndInsertedAgain() {
        val recorder = start(sessionRecording = true)
        val activity = Robolectric.buildActivity(ScreenActivity::class.java).setup().get()
        idleUntil { recorder.recordedEvents().any { it.hasInsertionMutation() } }

        val screen = recorder.recordedEvents()
        assertEquals(listOf(EventCase.APP_STATE_CHANGE, EventCase.SCREEN_VIEW, EventCase.INSERTION_MUTATION), screen.map { it.eventCase })
        val views = screen.last().insertionMutation.view.flatten().associateBy { it.id }
        val label = views.getValue(activity.label.id())
        assertTrue(views.getValue(activity.password.id()).masked)
        assertFalse(label.masked)
        assertTrue(recorder.storedResources().any { it.hash == label.bitmapHash })

        activity.label.text = "Hello, world"
        idleUntil { recorder.recordedEvents().size > screen.size }
        idleUntil { false }

        val mutation = recorder.recordedEvents().drop(screen.size)
        assertEquals(listOf(EventCase.REMOVAL_MUTATION, EventCase.INSERTION_MUTATION), mutation.map { it.eventCase })
        assertEquals(label.id, mutation[0].removalMutation.viewId)
        val insertion = mutation[1].insertionMutation
        assertEquals((activity.label.parent as View).id(), insertion.parentViewId)
        assertEquals(0, insertion.indexInParent)
        assertEquals(label.id, insertion.view.id)
        assertNotEquals(label.bitmapHash, insertion.view.bitmapHash)
        assertTrue(recorder.storedResources().any { it.hash == insertion.view.bitmapHash })
    }

    @Test
    fun nothingIsRecordedWhileTheFlagIsOffOrTheUserAskedToBeForgotten() {
        val recorder = start(sessionRecording = false)
        Robolectric.buildActivity(ScreenActivity::class.java).setup().get().label.text = "Hello, world"
        idleUntil { false }
        assertEquals(emptyList<SessionRecordingV1.Event>(), recorder.recordedEvents())

        CsApplicationModule.getInstance()?.stop()
        CoreModule.safeInstance(RuntimeEnvironment.getApplication()).preferencesStore.putBoolean(PreferencesKey.FORGET_ME, true)
        val forgetting = start(sessionRecording = true)
        Robolectric.buildActivity(ScreenActivity::class.java).setup()
        idleUntil { false }
        assertEquals(emptyList<SessionRecordingV1.Event>(), forgetting.recordedEvents())
    }

    @Test
    fun crashIsRecordedAndHandedToTheAppsHandler() {
        var handed: Throwable? = null
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        try {
            val recorder = start(sessionRecording = true)
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            assertSame(crash, handed)
            assertEquals("android", recorder.recordedEvents().single().crash.errorSource)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler)
        }
    }

    @Test
    fun aLookSeenBeforeKeepsItsHashAndIsEncodedOnce() {
        val application = RuntimeEnvironment.getApplication()
        val appearance = RecyclableViewAppearance(DeviceInfo(application))
        val view = View(application)
        fun halves(top: Int, bottom: Int) = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 16) for (y in 0 until 16) setPixel(x, y, if (y < 8) top else bottom)
        }
        fun look(id: Long, bitmap: Bitmap) = ViewLight(view, id).apply {
            width = 16
            height = 16
            appearance.processBitmap(bitmap, this)
        }

        val first = look(1, halves(Color.BLACK, Color.WHITE))
        val twin = look(2, halves(Color.BLACK, Color.WHITE))
        assertEquals(first.viewBitmapHash, twin.viewBitmapHash)
        assertNotNull(first.encodedBitmap)
        assertNull(twin.encodedBitmap)

        val changed = look(1, halves(Color.WHITE, Color.BLACK))
        assertNotEquals(first.viewBitmapHash, changed.viewBitmapHash)
        assertNotNull(changed.encodedBitmap)
    }
}
