package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.soltefen.mobile.session.SessionStarter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/** The session decision, from Glassbox.start against the collector stand-in, as an app starts it. */
@RunWith(RobolectricTestRunner.class)
public class GlassboxSessionTest {

    public final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    public CollectorServer collector;

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer("app-1");
        collector.setQuiet(true);
        collector.start();
        Glassbox.setSessionCallback(new SessionCallback() {
            public void onSessionInitialized() { }
            public void onSessionStarted(Map<String, Object> config) { answers.add("started"); }
            public void onConfigurationUpdated(Map<String, Object> config) { answers.add("configuration updated"); }
            public void onSessionStopped() { answers.add("stopped"); }
            public void onSessionFailed(Throwable e) { answers.add("failed"); }
            public void onSessionWarning(String warning) { answers.add("warning: " + warning); }
            public void onSessionExcluded(String reason, Map<String, Object> config) { answers.add("excluded: " + reason); }
        });
    }

    @After
    public void tearDown() {
        Glassbox.stop();
        collector.stop();
    }

    public String start(String appId) throws InterruptedException {
        return start(StartupSettings.StartupSettingsBuilder.aSettingsBuilder().withAppId(appId));
    }

    public String start(StartupSettings.StartupSettingsBuilder settings) throws InterruptedException {
        Glassbox.start(settings.withReportUrl(collector.getReportUrl())
                .withApplicationCtx(RuntimeEnvironment.getApplication())
                .build());
        return answers.poll(20, TimeUnit.SECONDS);
    }

    /** The first upload whose decrypted text holds the text, null when none arrives within 20 s (the main looper runs meanwhile). */
    public Upload awaitUploadWith(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end;
                Thread.sleep(100), shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))) {
            for (Upload upload : collector.getUploads()) {
                if (upload.text() != null && upload.text().contains(text)) {
                    return upload;
                }
            }
        }
        return null;
    }

    /** Starts a session that uploads at once, and waits until its recording started. */
    public void startRecording(Map<?, ?>... capabilities) throws InterruptedException {
        // uploads go through the in-process transport (BundleLoader → WorkHandler) rather than a service
        List<Map<?, ?>> features = new ArrayList<>(Arrays.asList(capabilities));
        features.add(Map.of("feature", "threadExecutor", "ratio", 100));
        collector.setConfigValue("capabilities", features);
        collector.setConfigValue("sessionActivationEnabled", false); // uploads start without waiting for a user action
        assertEquals("started", start("app-1"));
        for (int i = 0; i < 50 && Thread.getDefaultUncaughtExceptionHandler() != Glassbox.getAgent().crashHandler; i++) {
            Thread.sleep(100);
        }
    }

    public static class CartActivity extends Activity {
    }

    @Test
    public void activityReachesTheCollector() throws InterruptedException {
        startRecording();
        Robolectric.buildActivity(CartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Upload upload = awaitUploadWith("CartActivity");
        assertNotNull(collector.getUploads().toString(), upload);
        assertEquals(Boolean.TRUE, upload.challengeValid);
    }

    @Test
    public void customEventReachesTheCollector() throws InterruptedException {
        startRecording();
        Glassbox.reportCustomEvent("checkoutDone", Collections.<String, Object>singletonMap("cartTotal", 42));
        Upload upload = awaitUploadWith("checkoutDone");
        assertNotNull(collector.getUploads().toString(), upload);
        assertTrue(upload.text(), upload.text().contains("cartTotal"));
        assertEquals(Boolean.TRUE, upload.challengeValid);
    }

    /**
     * With capability rawCapture and a rule for status 500 on localhost, a screen shown, then a request of the app to its
     * own server answered 500: the payload of the first event whose decrypted text holds the text.
     */
    public JSONObject requestAfterAScreen(String pathAndQuery, String text) throws Exception {
        // the app's own server, on another host name than the collector's, so that only its traffic is captured
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            collector.setConfigValue("rawCapture", Map.of("statusCodes", List.of(500), "hosts", List.of("localhost")));
            startRecording(Map.of("feature", "rawCapture", "ratio", 100), Map.of("feature", "batchReporting", "ratio", 0));
            Robolectric.buildActivity(CartActivity.class).setup(); // its context joins the capture's own data
            assertNotNull(collector.getUploads().toString(), awaitUploadWith("CartActivity"));
            URL url = new URL("http://localhost:" + server.getAddress().getPort() + pathAndQuery);
            assertEquals(500, ((HttpURLConnection) url.openConnection()).getResponseCode());
            Upload upload = awaitUploadWith(text);
            assertNotNull(collector.getUploads().toString(), upload);
            assertEquals(Boolean.TRUE, upload.challengeValid);
            return new JSONObject(upload.text()).getJSONObject("payload");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedHttpRequestOfTheAppReachesTheCollector() throws Exception {
        JSONObject payload = requestAfterAScreen("/checkout/pay", "\\/checkout\\/pay"); // the URL as JSON writes it
        assertTrue(payload.getString("url"), payload.getString("url").endsWith("/checkout/pay"));
        assertEquals(500, payload.getInt("statusCode"));
        assertEquals("CartActivity", payload.getString("applicationPage"));
    }

    @Test
    public void requestMatchingAThirdPartyRuleArrivesAsAThirdPartyEvent() throws Exception {
        collector.setConfigValue("thirdParty", Map.of("rules", List.of(Map.of("type", "analytics", "urlMatcher", "/collect",
                "req", List.of(Map.of("id", "purchase", "attributes", List.of("ev", "value")))))));
        JSONObject payload = requestAfterAScreen("/collect?ev=purchase&value=42", "thirdPartyEvent");
        assertEquals("analytics", payload.getString("type"));
        JSONObject parameters = payload.getJSONArray("parameters").getJSONObject(0);
        assertEquals("purchase", parameters.getString("rule_id"));
        assertEquals("42", parameters.getString("value"));
    }

    @Test
    public void sessionStartsAndStops() throws InterruptedException {
        assertEquals("started", start("app-1"));
        assertTrue(Glassbox.isStarted());
        assertNotNull(Glassbox.getSessionId());
        Glassbox.stop();
        assertEquals("stopped", answers.poll(5, TimeUnit.SECONDS));
        assertFalse(Glassbox.isStarted());
    }

    @Test
    public void ratioZeroExcludesTheSession() throws InterruptedException {
        collector.setConfigValue("monitorSessionRatio", 0);
        assertEquals("excluded: " + SessionStarter.NOT_MONITORED_MESSAGE, start("app-1"));
        assertFalse(Glassbox.isStarted());
    }

    @Test
    public void screenRenderDelayOfTheConfigurationStartsTheSession() throws InterruptedException {
        collector.setConfigValue("screenRenderTimeDelayMs", 500); // an integer in JSON
        assertEquals("started", start("app-1"));
        assertTrue(Glassbox.isStarted());
    }

    @Test
    public void appSamplingRatioZeroExcludesBeforeAnyRequest() throws InterruptedException {
        assertEquals("excluded: " + SessionStarter.NOT_MONITORED_MESSAGE,
                start(StartupSettings.StartupSettingsBuilder.aSettingsBuilder().withAppId("app-1").withMonitorSessionRatio(0)));
        assertTrue(collector.getRequests().isEmpty());
        assertNull(Glassbox.getSessionId());
    }

    @Test
    public void storedConfigurationKeepsNoKeys() throws Exception {
        assertEquals("started", start("app-1"));
        JSONObject stored = new JSONObject(RuntimeEnvironment.getApplication()
                .getSharedPreferences("SoltefenConfiguration.xml", 0).getString("soltefen_configuration", "{}"));
        assertEquals(100, stored.getInt("monitorSessionRatio"));
        assertFalse(stored.has("key"));
        assertFalse(stored.has("encryptionPublicKey"));
        String privateKey = new JSONObject(collector.getConfigJson()).getString("key");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) { // nor does the log
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(privateKey));
        }
    }

    @Test
    public void deviceFilterThatRejectsTheDeviceExcludesIt() throws InterruptedException {
        Map<String, Object> operand = new HashMap<>();
        operand.put("field", "osName");
        operand.put("operation", "eq");
        operand.put("value", "iOS");
        Map<String, Object> filter = new HashMap<>();
        filter.put("logicalOperator", "and");
        filter.put("operands", Collections.singletonList(operand));
        collector.setConfigValue("device", Collections.singletonMap("filter", filter));
        assertEquals("excluded: " + SessionStarter.FILTERED_MESSAGE, start("app-1"));
    }

    @Test
    public void unknownAppIdFailsTheSession() throws InterruptedException {
        assertEquals("failed", start("no-such-app"));
        assertFalse(Glassbox.isStarted());
    }

    @Test
    public void reportUrlWithoutSchemeFailsTheSession() throws InterruptedException {
        Glassbox.start(StartupSettings.StartupSettingsBuilder.aSettingsBuilder().withAppId("app-1")
                .withReportUrl(collector.getReportUrl().replaceFirst("^http://", ""))
                .withApplicationCtx(RuntimeEnvironment.getApplication()).build());
        assertEquals("failed", answers.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void warningOfTheConfigurationReachesTheApp() throws InterruptedException {
        collector.setConfigValue("warnMsg", "SDK version deprecated");
        assertEquals("started", start("app-1"));
        assertEquals("warning: SDK version deprecated", answers.poll(5, TimeUnit.SECONDS));
    }
}
