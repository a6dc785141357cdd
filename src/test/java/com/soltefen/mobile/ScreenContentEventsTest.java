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

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/** What a screen's texts and the intent that opened it add to a session: configured custom events, the referrer. */
@RunWith(RobolectricTestRunner.class)
public class ScreenContentEventsTest {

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
        CaptureChainTest.startRecording(collector, CaptureChainTest.settings(collector));
    }

    @After
    public void tearDown() {
        Glassbox.stop();
        collector.stop();
    }

    @Test
    public void screenTextsFireTheMatchingCustomEventsOnly() throws Exception {
        Robolectric.buildActivity(PromoActivity.class).setup();
        JSONObject loaded = awaitEvent(event -> "View Loaded".equals(CaptureChainTest.action(event)));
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
        JSONObject loaded = awaitEvent(event -> "View Loaded".equals(CaptureChainTest.action(event)));
        assertNotNull(collector.getUploads().toString(), loaded);
        assertEquals("myapp://promo/42?utm=mail", loaded.getJSONObject("device").getString("referrerInfo"));
    }

    public static String customName(JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        return payload == null ? null : payload.optString("name");
    }

    public JSONObject awaitEvent(Predicate<JSONObject> test) throws Exception {
        return awaitEvent(test, 20_000);
    }

    public JSONObject awaitEvent(Predicate<JSONObject> test, long timeoutMs) throws Exception {
        Upload upload = CaptureChainTest.awaitUpload(collector, test, timeoutMs);
        return upload == null ? null : new JSONObject(upload.text());
    }
}
