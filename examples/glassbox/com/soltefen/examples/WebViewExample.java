package com.soltefen.examples;

import static com.soltefen.examples.GlassboxExample.awaitUploads;
import static com.soltefen.examples.GlassboxExample.collector;
import static com.soltefen.examples.GlassboxExample.describe;
import static com.soltefen.examples.GlassboxExample.pump;
import static com.soltefen.examples.GlassboxExample.tap;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebViewClient;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.StartupSettings;
import com.soltefen.mobile.adapters.WebViewAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.collector.Json;
import stubs.collector.Upload;

/**
 * Runs {@link ExampleApplication} in hybrid mode under Robolectric with a WebView showing a page of a local web
 * server: prints what the SDK did to the WebView (bridge, client proxy, injected script) and the web events the
 * collector received.
 * Robolectric runs no page and no JavaScript: the example plays the WebView engine (loads the page, calls the client's
 * callbacks) and the page's detector script (calls eyeViewJsBridge with the JSON that script sends).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebViewExample.HybridApplication.class, sdk = 35)
public class WebViewExample {

    /** The app started in hybrid mode: the WebViews it tracks are recorded by their DOM events. */
    public static class HybridApplication extends ExampleApplication {
        @Override
        public StartupSettings.StartupSettingsBuilder settings() {
            return super.settings().hybridMode();
        }
    }

    public static final String PAGE = "<html><head><title>Example shop</title></head><body>"
            + "<a id=\"help\" href=\"#help\">Help</a><button id=\"buy\">Buy now</button></body></html>";
    public static HttpServer pages;

    @BeforeClass
    public static void startServers() throws Exception {
        GlassboxExample.startCollector();
        pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/shop.html", exchange -> {
            byte[] page = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
    }

    @AfterClass
    public static void stopServers() {
        pages.stop(0);
        GlassboxExample.stopCollector();
    }

    /** What the detector script sends for a click on an element of the page. */
    public static String domEvent(String action, String tag, String id, String text, String url) {
        return String.format("{\"action\":\"%s\",\"className\":\"%s\",\"identifier\":\"%s\",\"visualName\":\"%s\","
                + "\"timestamp\":%d,\"url\":\"%s\",\"documentSize\":{\"x\":320,\"y\":470},\"isSensitive\":false}",
                action, tag, id, text, System.currentTimeMillis(), url);
    }

    /** The events the collector received; a tap merged with the native tap has the native tap's position. */
    public static void print(List<Upload> uploads) {
        for (Upload upload : uploads) {
            if ("event".equals(upload.kind) && upload.text() != null) {
                Map<?, ?> description = (Map<?, ?>) ((Map<?, ?>) Json.parse(upload.text())).get("description");
                Object x = description != null ? description.get("x") : null;
                System.out.println("collector decrypted: " + describe(upload.text())
                        + (x != null ? ", native tap at " + x + "," + description.get("y") : ""));
            }
        }
    }

    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.answers.poll(20, TimeUnit.SECONDS);
        Thread.sleep(1000); // the recording parts start right after the callback
        String url = "http://127.0.0.1:" + pages.getAddress().getPort() + "/shop.html";
        System.out.println("the app (hybrid mode) shows its web screen, opens " + url
                + " in a WebView and tracks it (Glassbox.trackView)");
        ActivityController<WebPageActivity> controller = Robolectric.buildActivity(WebPageActivity.class).setup();
        WebPageActivity activity = controller.get();
        activity.openPage(url);
        for (int i = 0; i < 100 && shadowOf(activity.webView).getJavascriptInterface(WebViewAdapter.JS_BRIDGE_NAME) == null; i++) {
            pump(50);
        }
        WebViewAdapter.JsBridge bridge = (WebViewAdapter.JsBridge) shadowOf(activity.webView)
                .getJavascriptInterface(WebViewAdapter.JS_BRIDGE_NAME);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        System.out.println("SDK: JS interface " + WebViewAdapter.JS_BRIDGE_NAME + " added: " + (bridge != null)
                + "; WebViewClient now " + client.getClass().getSimpleName()
                + "; page requested before tracking reloaded " + shadowOf(activity.webView).getReloadInvocations() + " time(s)");

        System.out.println("the WebView engine loads the page and finishes it");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("page server answered " + connection.getResponseCode() + ": "
                    + html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
        }
        client.onPageStarted(activity.webView, url, null);
        client.onPageFinished(activity.webView, url);
        String injected = shadowOf(activity.webView).getLastLoadedUrl();
        int start = injected.indexOf("atob('") + 6;
        String script = new String(Base64.decode(injected.substring(start, injected.indexOf("')", start)), Base64.NO_WRAP),
                StandardCharsets.UTF_8);
        System.out.println("SDK injected into the page: " + injected.substring(0, start) + "...')");
        System.out.println("  the detector script (" + script.length() + " chars): " + script.split("\n")[1].trim());

        System.out.println("the user opens the page's Help link with the keyboard: the detector script sends a click");
        int before = collector.getUploads().size();
        String click = domEvent("click", "a", "help", "Help", url);
        System.out.println("  eyeViewJsBridge.onEvent(" + click + ")");
        bridge.onEvent(click);
        System.out.println("the page sends an event without an action (dropped): eyeViewJsBridge.onEvent({\"identifier\":\"x\"})");
        bridge.onEvent("{\"identifier\":\"x\",\"timestamp\":" + System.currentTimeMillis() + "}");
        print(awaitUploads(before, 1, 300)); // right after an upload: the taps below land in one upload period

        System.out.println("the user taps \"Buy now\" on the page: a native tap on the WebView (masked: discarded in hybrid"
                + " mode), and the detector script sends a Tap");
        before = collector.getUploads().size();
        tap(activity.webView);
        String tap = domEvent("Tap", "button", "buy", "Buy now", url);
        System.out.println("  eyeViewJsBridge.onEvent(" + tap + ")");
        bridge.onEvent(tap);
        print(awaitUploads(before, 1, 300));

        System.out.println("the app unmasks the WebView (Glassbox.disableViewSensitivity); the user taps \"Buy now\" again");
        Glassbox.disableViewSensitivity(activity.webView);
        before = collector.getUploads().size();
        tap(activity.webView);
        tap = domEvent("Tap", "button", "buy", "Buy now", url);
        System.out.println("  eyeViewJsBridge.onEvent(" + tap + ")");
        bridge.onEvent(tap);
        print(awaitUploads(before, 1, 2500));
        controller.pause().stop().destroy();
        Glassbox.stop();
    }
}
