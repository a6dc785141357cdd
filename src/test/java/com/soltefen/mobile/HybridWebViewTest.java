package com.soltefen.mobile;

import static com.soltefen.mobile.CaptureChainTest.action;
import static com.soltefen.mobile.CaptureChainTest.pump;
import static com.soltefen.mobile.CaptureChainTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.adapters.WebViewAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/** A WebView tracked in a session in hybrid mode: its page gets the detector script, its DOM events reach the collector. */
@RunWith(RobolectricTestRunner.class)
public class HybridWebViewTest {

    public static final String PAGE = "http://localhost/shop.html";

    public CollectorServer collector;
    public WebActivity activity;

    /** A screen that opens a WebView once shown, with the app's own client. */
    public static class WebActivity extends Activity {
        public WebView webView;
        public final List<String> finished = new ArrayList<>();

        public void openPage() {
            webView = new WebView(this) {
                @Override
                protected boolean setFrame(int left, int top, int right, int bottom) { // Robolectric's engine keeps none
                    setLeft(left);
                    setTop(top);
                    setRight(right);
                    setBottom(bottom);
                    return true;
                }
            };
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    finished.add(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return "myapp".equals(request.getUrl().getScheme()); // the app opens its own links
                }
            });
            setContentView(webView);
            webView.loadUrl(PAGE);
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
        collector.start();
        CaptureChainTest.startRecording(collector, CaptureChainTest.settings(collector).hybridMode());
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        activity.openPage();
        Glassbox.trackView(activity.webView); // its page was requested before
        for (int i = 0; i < 100 && bridge() == null; i++) {
            pump(50);
        }
        assertNotNull("bridge added", bridge());
    }

    @After
    public void tearDown() {
        Glassbox.stop();
        collector.stop();
    }

    public WebViewAdapter.JsBridge bridge() {
        return (WebViewAdapter.JsBridge) shadowOf(activity.webView).getJavascriptInterface(WebViewAdapter.JS_BRIDGE_NAME);
    }

    @Test
    public void finishedPageGetsTheDetectorScriptAndTheAppClientItsCallback() {
        assertEquals("a page loaded before tracking is reloaded", 1, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, PAGE); // as the engine does
        assertEquals(List.of(PAGE), activity.finished);
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (request, method, args) -> Uri.parse("myapp://promo/42"));
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, link));
        String injected = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(injected, injected.startsWith("javascript:"));
        assertTrue("the page's config is set before the script runs",
                injected.indexOf("window._config = config;") < injected.indexOf("parent.appendChild(script);"));
        String script = injected.substring(injected.indexOf("atob('") + 6, injected.indexOf("')", injected.indexOf("atob('")));
        assertTrue(new String(Base64.decode(script, Base64.NO_WRAP)).contains("window.eyeViewJsBridge.onEvent("));
    }

    @Test
    public void domClickReachesTheCollectorAndJsonWithoutActionIsDropped() throws Exception {
        bridge().onEvent("{\"className\":\"a\",\"identifier\":\"noAction\",\"timestamp\":" + System.currentTimeMillis() + "}");
        String json = domEvent("click", "help");
        bridge().onEvent(json);
        JSONObject click = awaitEvent(e -> "help".equals(e.optJSONObject("description").optString("name")));
        assertNotNull(collector.getUploads().toString(), click);
        assertEquals("NonNative", action(click));
        assertEquals(new JSONObject(json).getLong("timestamp"), click.getLong("timestamp"));
        assertEquals("button", click.getJSONObject("description").getString("type"));
        assertEquals("Help", click.getJSONObject("description").getString("tag"));
        for (Upload upload : collector.getUploads()) {
            assertFalse(upload.text(), String.valueOf(upload.text()).contains("noAction"));
        }
    }

    @Test
    public void domTapStandsAloneOnTheMaskedWebViewAndIsMergedWithTheNativeTapOnAnUnmaskedOne() throws Exception {
        bridge().onEvent(domEvent("click", "help"));
        assertNotNull(awaitEvent(e -> "help".equals(e.optJSONObject("description").optString("name"))));
        // an upload just left: the native tap and the page's tap land in the same upload period
        tap(activity.webView); // WebViews are masked by default: hybrid mode discards the native tap
        bridge().onEvent(domEvent("Tap", "buy"));
        JSONObject tap = awaitEvent(e -> "buy".equals(e.optJSONObject("description").optString("name")));
        assertNotNull(collector.getUploads().toString(), tap);
        assertEquals("Tap", action(tap));
        assertEquals("button", tap.getJSONObject("description").getString("type"));
        assertFalse("no native tap position", tap.getJSONObject("description").has("x"));

        Glassbox.disableViewSensitivity(activity.webView);
        tap(activity.webView);
        bridge().onEvent(domEvent("Tap", "cart"));
        JSONObject merged = awaitEvent(e -> "cart".equals(e.optJSONObject("description").optString("name")));
        assertNotNull(collector.getUploads().toString(), merged);
        assertEquals("Tap", action(merged));
        assertTrue("the native tap's position", merged.getJSONObject("description").has("x"));
    }

    public static String domEvent(String action, String id) {
        return "{\"action\":\"" + action + "\",\"className\":\"button\",\"identifier\":\"" + id + "\",\"visualName\":\""
                + Character.toUpperCase(id.charAt(0)) + id.substring(1) + "\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"url\":\"" + PAGE + "\",\"isSensitive\":false}";
    }

    /** Waits (running the main looper) for an uploaded event with a description that matches. */
    public JSONObject awaitEvent(Predicate<JSONObject> test) throws Exception {
        Upload upload = CaptureChainTest.awaitUpload(collector, e -> e.optJSONObject("description") != null && test.test(e), 20_000);
        return upload == null ? null : new JSONObject(upload.text());
    }
}
