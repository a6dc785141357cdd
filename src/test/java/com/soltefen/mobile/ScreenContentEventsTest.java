package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/** What a screen's texts and the intent that opened it add to a session: configured custom events, the referrer. */
@RunWith(RobolectricTestRunner.class)
public class ScreenContentEventsTest {

    public final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    public CollectorServer collector;

    public static class PromoActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            for (String text : new String[]{"PROMO 42", "Invalid card number"}) {
                TextView view = new TextView(this);
                view.setText(text);
                layout.addView(view);
            }
            setContentView(layout);
        }
    }

    public static Map<String, Object> rule(String name, String labelAs, String ruleType, String value) {
        return Map.of("name", name, "type", "content", "labelAs", labelAs, "triggerRules", List.of(Map.of(ruleType, value)));
    }

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer("app-1");
        collector.setQuiet(true);
        collector.setConfigValue("capabilities", List.of(Map.of("feature", "threadExecutor", "ratio", 100),
                Map.of("feature", "batchReporting", "ratio", 0), Map.of("feature", "contentCapture", "ratio", 100)));
        collector.setConfigValue("sessionActivationEnabled", false);
        collector.setConfigValue("reportEventIntervalSec", 1);
        collector.setConfigValue("struggles", Map.of("formValidation", Map.of("enabled", true)));
        collector.setConfigValue("custom_events", List.of(rule("soldOut", "event", "startsWith", "42"),
                rule("promoShown", "event", "contains", "PROMO"), rule("cardRejected", "formValidationStruggle", "startsWith", "Invalid")));
        collector.start();
        Glassbox.setSessionCallback(new SessionCallback() {
            public void onSessionInitialized() { }
            public void onSessionStarted(Map<String, Object> config) { answers.add("started"); }
            public void onConfigurationUpdated(Map<String, Object> config) { }
            public void onSessionStopped() { }
            public void onSessionFailed(Throwable e) { answers.add("failed"); }
            public void onSessionWarning(String warning) { }
            public void onSessionExcluded(String reason, Map<String, Object> config) { answers.add("excluded"); }
        });
        Glassbox.start(StartupSettings.StartupSettingsBuilder.aSettingsBuilder().withAppId("app-1")
                .withReportUrl(collector.getReportUrl()).withApplicationCtx(RuntimeEnvironment.getApplication()).build());
        assertEquals("started", answers.poll(20, TimeUnit.SECONDS));
        for (int i = 0; i < 50 && Thread.getDefaultUncaughtExceptionHandler() != Glassbox.getAgent().crashHandler; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        Glassbox.stop();
        collector.stop();
    }

    @Test
    public void screenTextsFireTheMatchingCustomEventsOnly() throws Exception {
        Robolectric.buildActivity(PromoActivity.class).setup();
        JSONObject loaded = awaitEvent(event -> "View Loaded".equals(action(event)));
        assertNotNull(collector.getUploads().toString(), loaded);
        assertEquals("FORM_VALIDATION_ERROR", loaded.getJSONObject("insight").getString("type"));
        JSONObject promo = awaitEvent(event -> "promoShown".equals(customName(event)));
        assertNotNull(collector.getUploads().toString(), promo);
        assertEquals("PROMO 42", promo.getJSONObject("payload").getJSONObject("parameters").getString("EventValue"));
        // the rule that doesn't match comes first: it would have been stored before promoShown
        assertNull(awaitEvent(event -> "soldOut".equals(customName(event)), 0));
    }

    @Test
    public void deepLinkIsTheReferrerOfTheNextEvent() throws Exception {
        Robolectric.buildActivity(PromoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://promo/42?utm=mail"))).setup();
        JSONObject loaded = awaitEvent(event -> "View Loaded".equals(action(event)));
        assertNotNull(collector.getUploads().toString(), loaded);
        assertEquals("myapp://promo/42?utm=mail", loaded.getJSONObject("device").getString("referrerInfo"));
    }

    public static String action(JSONObject event) {
        JSONObject description = event.optJSONObject("description");
        return description == null ? null : description.optString("action");
    }

    public static String customName(JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        return payload == null ? null : payload.optString("name");
    }

    public JSONObject awaitEvent(Predicate<JSONObject> test) throws Exception {
        return awaitEvent(test, 20_000);
    }

    /** The first uploaded event that matches, waiting for it (the main looper running) up to the time given; or null. */
    public JSONObject awaitEvent(Predicate<JSONObject> test, long timeoutMs) throws Exception {
        for (long end = System.currentTimeMillis() + timeoutMs; ; CaptureChainTest.pump(50)) {
            for (Upload upload : collector.getUploads()) {
                if ("event".equals(upload.kind) && upload.text() != null && test.test(new JSONObject(upload.text()))) {
                    return new JSONObject(upload.text());
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
        }
    }
}
