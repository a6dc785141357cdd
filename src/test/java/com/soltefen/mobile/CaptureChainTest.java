package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.adapters.EditTextAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/** A monitored session's capture chain, from touches and typing on a Robolectric activity to the collector. */
@RunWith(RobolectricTestRunner.class)
public class CaptureChainTest {

    public CollectorServer collector;
    public FormActivity activity;

    public static class FormActivity extends Activity {
        public Button pay;
        public TextView total;
        public EditText card;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            pay = new Button(this);
            pay.setId(android.R.id.button1);
            pay.setText("Pay now");
            pay.setOnClickListener(v -> { });
            total = new TextView(this);
            total.setId(android.R.id.text1);
            total.setText("Total: 42.00");
            card = new EditText(this);
            card.setId(android.R.id.edit);
            layout.addView(pay);
            layout.addView(total);
            layout.addView(card);
            setContentView(layout);
        }
    }

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer("app-1");
        collector.setQuiet(true);
        collector.setConfigValue("capabilities", List.of(Map.of("feature", "threadExecutor", "ratio", 100),
                Map.of("feature", "batchReporting", "ratio", 0)));
        collector.setConfigValue("sessionActivationEnabled", false);
        collector.setConfigValue("reportEventIntervalSec", 1);
        // a rage click: 3 taps on one view within 1 s
        collector.setConfigValue("struggles", Map.of("rageClick", Map.of("triggerTimeframeMs", 1000)));
        collector.start();
        startRecording(collector, settings(collector));
        activity = Robolectric.buildActivity(FormActivity.class).setup().get();
        // touches start a new struggle window once the screen was reported
        assertNotNull(awaitEvent(e -> "View Loaded".equals(action(e))));
    }

    @After
    public void tearDown() {
        Glassbox.stop();
        collector.stop();
    }

    @Test
    public void tapNamesTheViewHit() throws Exception {
        tap(activity.pay);
        JSONObject tap = awaitEvent(e -> "Tap".equals(action(e)));
        assertNotNull(collector.getUploads().toString(), tap);
        JSONObject view = tap.getJSONObject("description");
        assertEquals("Button", view.getString("type"));
        assertEquals("button1", view.getString("identifier"));
        assertEquals("decor_content_parent[0]>content[0]>LinearLayout[0]>button1[0]", view.getString("selector"));
        assertEquals("Pay now", view.getString("text"));
    }

    @Test
    public void typingGivesSetTextWithTheTextMasked() throws Exception {
        activity.card.requestFocus();
        activity.card.onCreateInputConnection(new EditorInfo()).commitText("4111 1111", 1);
        activity.pay.setFocusableInTouchMode(true);
        activity.pay.requestFocus(); // the user leaves the field
        JSONObject setText = awaitEvent(e -> "SetText".equals(action(e)));
        assertNotNull(collector.getUploads().toString(), setText);
        assertEquals("edit", setText.getJSONObject("description").getString("identifier"));
        assertEquals("*****", setText.getJSONObject("description").getString("text"));
        for (Upload upload : collector.getUploads()) {
            assertFalse(upload.text(), upload.text() != null && upload.text().contains("4111"));
        }
    }

    @Test
    public void onlyEditTextsAreAdaptedForTypingWhateverTheirSimpleName() {
        EditTextAdapter adapter = new EditTextAdapter(null, null);
        assertTrue(adapter.supports(new EditText(activity) { }.getClass()));
        assertFalse(adapter.supports(new TextView(activity) { }.getClass())); // the same simple name, ""
    }

    @Test
    public void quickTapsOnOneViewAreRageClicksSpreadOutTapsAreNot() throws Exception {
        for (int i = 0; i < 3; i++) {
            tap(activity.total);
            pump(1100);
        }
        for (int i = 0; i < 5; i++) {
            tap(activity.total);
            pump(100);
        }
        List<JSONObject> taps = new ArrayList<>();
        awaitEvent(e -> "Tap".equals(action(e)) && taps.add(e) && taps.size() == 8);
        assertEquals(collector.getUploads().toString(), 8, taps.size());
        taps.sort((a, b) -> Long.compare(a.optLong("timestamp"), b.optLong("timestamp")));
        for (int i = 0; i < 8; i++) {
            JSONObject insight = taps.get(i).optJSONObject("insight");
            if (i < 5) {
                assertNull("tap " + i, insight); // spread out, then the first two quick ones
            } else {
                assertEquals("tap " + i, "RAGE_CLICK", insight.getString("type"));
            }
        }
    }

    @Test
    public void crashAfterATapCarriesTheExceptionAndTheTapsContext() throws Exception {
        tap(activity.pay);
        assertNotNull(collector.getUploads().toString(), awaitEvent(e -> "Tap".equals(action(e))));
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        worker.join();
        JSONObject crash = awaitEvent(e -> "crashReport".equals(e.optString("category")));
        assertNotNull(collector.getUploads().toString(), crash);
        JSONObject payload = crash.getJSONObject("payload");
        assertEquals("java.lang.IllegalStateException", payload.getString("type"));
        assertEquals("boom", payload.getString("detail"));
        assertEquals("Tap", payload.getString("action"));
        assertEquals("decor_content_parent[0]>content[0]>LinearLayout[0]>button1[0]", payload.getString("selector"));
    }

    public static String action(JSONObject event) {
        JSONObject description = event.optJSONObject("description");
        return description == null ? null : description.optString("action");
    }

    public JSONObject awaitEvent(Predicate<JSONObject> test) throws Exception {
        Upload upload = awaitUpload(collector, test, 20_000);
        return upload == null ? null : new JSONObject(upload.text());
    }

    /**
     * Waits up to the time given (running the main looper, which the chain's view work needs) for an uploaded event
     * that matches, each upload tested once; null when none does.
     */
    public static Upload awaitUpload(CollectorServer collector, Predicate<JSONObject> test, long timeoutMs) throws Exception {
        int seen = 0;
        for (long end = System.currentTimeMillis() + timeoutMs; ; pump(50)) {
            List<Upload> uploads = collector.getUploads();
            for (; seen < uploads.size(); seen++) {
                Upload upload = uploads.get(seen);
                if ("event".equals(upload.kind) && upload.text() != null && test.test(new JSONObject(upload.text()))) {
                    return upload;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
        }
    }

    /** The app's settings for a session against the collector. */
    public static StartupSettings.StartupSettingsBuilder settings(CollectorServer collector) {
        return StartupSettings.StartupSettingsBuilder.aSettingsBuilder().withAppId("app-1")
                .withReportUrl(collector.getReportUrl()).withApplicationCtx(RuntimeEnvironment.getApplication());
    }

    /** Starts a monitored session and waits until it started and its recording runs. */
    public static void startRecording(CollectorServer collector, StartupSettings.StartupSettingsBuilder settings)
            throws InterruptedException {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        Glassbox.setSessionCallback(new SessionCallback() {
            public void onSessionInitialized() { }
            public void onSessionStarted(Map<String, Object> config) { answers.add("started"); }
            public void onConfigurationUpdated(Map<String, Object> config) { }
            public void onSessionStopped() { }
            public void onSessionFailed(Throwable e) { answers.add("failed"); }
            public void onSessionWarning(String warning) { }
            public void onSessionExcluded(String reason, Map<String, Object> config) { answers.add("excluded"); }
        });
        Glassbox.start(settings.build());
        assertEquals("started", answers.poll(20, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && Thread.getDefaultUncaughtExceptionHandler() != Glassbox.getAgent().crashHandler; i++) {
            Thread.sleep(100);
        }
    }

    public static void pump(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** A finger down and up on the view's center, delivered to its window as the system does. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        view.getRootView().dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        MotionEvent up = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(up);
        event.recycle();
        up.recycle();
    }
}
