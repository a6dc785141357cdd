package com.soltefen.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.crawl.EventStore;
import com.soltefen.mobile.crawl.ReportStoreFactory;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.collector.CollectorServer;
import stubs.collector.Json;
import stubs.collector.Upload;

/**
 * Runs {@link ExampleApplication} under Robolectric (through JUnitCore) against the collector stand-in, and
 * prints what the SDK told the app: a monitored session, its refetched configuration after a new _cls_cfgver and
 * its session link, then, with monitorSessionRatio 0, an excluded one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class, sdk = 35)
public class GlassboxExample {

    public static CollectorServer collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new CollectorServer(ExampleApplication.APP_ID);
        // uploads through the in-process transport, from the first event on, one event per upload
        collector.setConfigValue("capabilities", List.of(Map.of("feature", "threadExecutor", "ratio", 100),
                Map.of("feature", "batchReporting", "ratio", 0),
                Map.of("feature", "contentCapture", "ratio", 100), // the screens' texts, for the custom event rule
                Map.of("feature", "rawCapture", "ratio", 100)));
        // the app's failed requests to its own server (localhost; the collector is 127.0.0.1)
        collector.setConfigValue("rawCapture", Map.of("statusCodes", List.of(500), "hosts", List.of("localhost")));
        // those of them to /collect are third-party (analytics) calls: their query parameters ev and value are extracted
        collector.setConfigValue("thirdParty", Map.of("rules", List.of(Map.of("type", "analytics", "urlMatcher", "/collect",
                "req", List.of(Map.of("id", "purchase", "attributes", List.of("ev", "value")))))));
        collector.setConfigValue("sessionActivationEnabled", false);
        collector.setConfigValue("screenRenderTimeDelayMs", 500);
        collector.setConfigValue("custom_events", List.of(Map.of("name", "promoShown", "type", "content", "labelAs", "event",
                "triggerRules", List.of(Map.of("contains", "PROMO")))));
        collector.start();
        System.setProperty("collector.url", collector.getReportUrl());
        System.out.println("collector at " + collector.getReportUrl());
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop();
    }

    public static class MainActivity extends Activity {
    }

    /** Waits for the session callback's answer that starts with the text (the app prints each answer). */
    public static void awaitAnswer(ExampleApplication app, String answer) throws InterruptedException {
        for (String next = app.answers.poll(20, TimeUnit.SECONDS); next != null && !next.startsWith(answer); ) {
            next = app.answers.poll(20, TimeUnit.SECONDS);
        }
    }

    /** The checkout screen: taps, a swipe, typing, a dialog, a popup, rage and dead clicks, as a user would. */
    public void captureChain() throws InterruptedException {
        int before = collector.getUploads().size();
        ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class).setup();
        CheckoutActivity activity = controller.get();
        pump(1500); // the activity is reported once its screen rendered
        System.out.println("the user taps \"Pay now\"");
        tap(activity.pay);
        pump(800);
        System.out.println("the user swipes up");
        swipe(activity.getWindow().getDecorView(), 160, 400, 160, 100);
        pump(800);
        System.out.println("the user types a card number into the field and leaves it");
        tap(activity.card);
        activity.card.requestFocus();
        activity.card.onCreateInputConnection(new EditorInfo()).commitText("4111 1111 1111 1111", 1);
        activity.help.setFocusableInTouchMode(true);
        activity.help.requestFocus();
        pump(800);
        System.out.println("an AlertDialog shows up, the user closes it");
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Remove the item?")
                .setMessage("It leaves your cart.").setPositiveButton("Remove", null).show();
        controller.windowFocusChanged(false); // as the system tells the window below
        pump(1200);
        dialog.dismiss();
        controller.windowFocusChanged(true);
        pump(800);
        System.out.println("a PopupWindow shows up, the user closes it");
        TextView tip = new TextView(activity);
        tip.setText("Free delivery today");
        PopupWindow popup = new PopupWindow(tip, 200, 80, true);
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        controller.windowFocusChanged(false);
        pump(1200);
        popup.dismiss();
        controller.windowFocusChanged(true);
        pump(800);
        System.out.println("the user taps the total label five times quickly");
        for (int i = 0; i < 5; i++) {
            tap(activity.total);
            pump(300);
        }
        pump(500);
        System.out.println("the user taps \"Help\", which has no listener");
        tap(activity.help);
        print(awaitUploads(before, 13, 3000));
        crash(activity);
        controller.pause().stop().destroy();
    }

    /** HTTP requests of the app to its own server, answered 500: the captures the collector decrypted. */
    public void failedRequests() throws Exception {
        HttpServer shop = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        shop.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        shop.start();
        int before = collector.getUploads().size();
        URL url = new URL("http://localhost:" + shop.getAddress().getPort() + "/orders");
        System.out.println("the app requests " + url + ": " + ((HttpURLConnection) url.openConnection()).getResponseCode());
        Map<?, ?> payload = awaitPayload(before, "rawCapture");
        System.out.println("collector decrypted: rawCapture " + payload.get("method") + " " + payload.get("url") + " status "
                + payload.get("statusCode") + ", screen " + payload.get("applicationPage") + " (" + payload.get("action") + ")");
        before = collector.getUploads().size();
        url = new URL("http://localhost:" + shop.getAddress().getPort() + "/collect?ev=purchase&value=42");
        System.out.println("the app requests " + url + ": " + ((HttpURLConnection) url.openConnection()).getResponseCode());
        payload = awaitPayload(before, "thirdPartyEvent");
        System.out.println("collector decrypted: thirdPartyEvent type " + payload.get("type") + ", urlMatcher "
                + payload.get("urlMatcher") + ", parameters " + payload.get("parameters"));
        shop.stop(0);
    }

    /** A tap, then an uncaught exception on a worker thread of the app: the crash the collector decrypted. */
    public void crash(CheckoutActivity activity) throws InterruptedException {
        System.out.println("the user taps \"Pay now\", then a worker thread of the app throws");
        int before = collector.getUploads().size();
        tap(activity.pay);
        awaitUploads(before, 1, 500);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("payment service unreachable");
        }, "payment-worker");
        worker.start();
        worker.join();
        Map<?, ?> payload = awaitPayload(before, "crashReport");
        System.out.println("collector decrypted: crashReport " + payload.get("type") + ": " + payload.get("detail") + ", "
                + String.valueOf(payload.get("stackTrace")).split("\n")[0].trim() + ", after " + payload.get("action")
                + " on " + payload.get("selector"));
    }

    /** The payload of the first event of the category uploaded after the first {@code from}, within 20 s. */
    public static Map<?, ?> awaitPayload(int from, String category) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; pump(100)) {
            List<Upload> uploads = collector.getUploads();
            for (Upload upload : uploads.subList(from, uploads.size())) {
                Map<?, ?> event = "event".equals(upload.kind) && upload.text() != null ? (Map<?, ?>) Json.parse(upload.text()) : null;
                if (event != null && category.equals(event.get("category"))) {
                    return (Map<?, ?>) event.get("payload");
                }
            }
        }
        return Collections.emptyMap();
    }

    /** A deep link opens the promotion screen: the custom event its text fires, the referrer of the next event. */
    public void deepLink() throws InterruptedException {
        int before = collector.getUploads().size();
        String link = "myapp://promo/42?utm=mail";
        System.out.println("a deep link opens the promotion screen over the main screen: " + link);
        ActivityController<PromoActivity> promo = Robolectric.buildActivity(PromoActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        for (Upload upload : awaitUploads(before, 2, 2000)) {
            if ("event".equals(upload.kind) && upload.text() != null) {
                System.out.println("collector decrypted: " + describe(upload.text()));
                Map<?, ?> device = (Map<?, ?>) ((Map<?, ?>) Json.parse(upload.text())).get("device");
                if (device != null && device.get("referrerInfo") != null) {
                    System.out.println("  its device description: referrerInfo=" + device.get("referrerInfo"));
                }
            }
        }
        promo.pause().stop().destroy();
    }

    public static void print(List<Upload> uploads) {
        for (Upload upload : uploads) {
            if ("event".equals(upload.kind) && upload.text() != null) {
                System.out.println("collector decrypted: " + describe(upload.text()));
            }
        }
    }

    /** One line per event: action, view type, id, selector, text (or its mask), struggle, time. */
    public static String describe(String text) {
        Map<?, ?> event = (Map<?, ?>) Json.parse(text);
        Map<?, ?> description = (Map<?, ?>) event.get("description");
        Map<?, ?> insight = (Map<?, ?>) event.get("insight");
        Map<?, ?> payload = (Map<?, ?>) event.get("payload");
        Object timestamp = event.get("timestamp");
        StringBuilder line = new StringBuilder(String.valueOf(event.get("category")));
        if (description != null) {
            line.append(' ').append(description.get("action")).append(' ').append(description.get("type"));
            String[][] fields = {{"name", description.get("identifier") == null ? "name" : ""}, {"id", "identifier"},
                    {"selector", "selector"}, {"text", "text"}, {"message", "description"}};
            for (String[] field : fields) {
                if (description.get(field[1]) != null) {
                    line.append(' ').append(field[0]).append('=').append(description.get(field[1]));
                }
            }
        }
        if (payload != null) {
            line.append(String.format(" %s %s", payload.get("name"), payload.get("parameters")));
        }
        if (insight != null) {
            line.append(' ').append(insight.get("type"));
            if (insight.get("sequenceCounter") != null) {
                line.append(" (tap ").append(insight.get("sequenceCounter")).append(" in a row)");
            }
        }
        return line.append(" at ").append(timestamp instanceof Number
                ? Instant.ofEpochMilli(((Number) timestamp).longValue()).toString() : timestamp).toString();
    }

    /**
     * The uploads after the first {@code from}: at least {@code atLeast}, and then none for {@code quietMs}, within 30 s
     * (the app's main thread runs meanwhile).
     */
    public static List<Upload> awaitUploads(int from, int atLeast, long quietMs) throws InterruptedException {
        int count = -1;
        long end = System.currentTimeMillis() + 30_000;
        for (long last = System.currentTimeMillis(); System.currentTimeMillis() < end
                && (count < from + atLeast || System.currentTimeMillis() - last < quietMs); pump(100)) {
            if (collector.getUploads().size() != count) {
                count = collector.getUploads().size();
                last = System.currentTimeMillis();
            }
        }
        return collector.getUploads().subList(from, count);
    }

    /** Runs the app's main thread for a while, as its looper would (the SDK waits on it for view work). */
    public static void pump(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** A finger down and up at the view's center, as the system delivers it to the window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(root, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void swipe(View root, float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(root, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        touch(root, MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
    }

    public static void touch(View root, MotionEvent event) {
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void run() throws Exception {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.answers.poll(20, TimeUnit.SECONDS);
        System.out.println("started: " + Glassbox.isStarted() + ", session id: " + Glassbox.getSessionId());
        Thread.sleep(1000); // the recording parts start right after the callback
        System.out.println("the app shows its main screen and reports a custom event");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Glassbox.reportCustomEvent("checkoutDone", Collections.<String, Object>singletonMap("cartTotal", 42));
        print(awaitUploads(0, 2, 2000));
        failedRequests();
        main.pause().stop(); // still alive under the next screens: two activity windows
        deepLink();
        System.out.println("the app closes the promotion screen and opens the checkout screen over its main screen");
        captureChain();

        System.out.println("collector now serves a new configuration, with an integration domain: cookie _cls_cfgver=2");
        int requests = collector.getRequests().size();
        collector.setConfigValue("integrations", List.of(Map.of("id", "1", "domain", "https://replay.example.com/session")));
        collector.setConfigVersion("2");
        Glassbox.reportCustomEvent("couponApplied", Collections.<String, Object>emptyMap());
        awaitAnswer(app, "configuration updated");
        Glassbox.reportCustomEvent("paymentDone", Collections.<String, Object>emptyMap()); // answered with version 2 again
        while (collector.getUploads().stream().noneMatch(upload -> String.valueOf(upload.text()).contains("paymentDone"))) {
            Thread.sleep(100);
        }
        Thread.sleep(3000); // one more upload period: a second refetch would show here
        List<String> refetches = collector.getRequests().subList(requests, collector.getRequests().size()).stream()
                .filter(request -> request.startsWith("GET /mobile/config/")).collect(Collectors.toList());
        System.out.println("configuration refetched " + refetches.size() + " time(s): " + refetches);
        System.out.println("session link: " + Glassbox.generateSessionLink());

        deliverEveryEvent(app);

        Glassbox.stop();
        app.answers.poll(5, TimeUnit.SECONDS);
        System.out.println("collector now serves monitorSessionRatio 0");
        collector.setConfigValue("monitorSessionRatio", 0);
        app.startRecording();
        awaitAnswer(app, "excluded");
        System.out.println("started: " + Glassbox.isStarted());
        Glassbox.stop();
    }

    /**
     * Flush, batch reporting and the Wi-Fi upload policy: the app reports custom events and calls flushEventsSync;
     * the example prints the uploads the collector received by then, and what waits in the SDK's database GB.db.
     */
    public void deliverEveryEvent(ExampleApplication app) throws InterruptedException {
        System.out.println("the app reports two custom events and calls flushEventsSync");
        reportAndFlush(app, "cartViewed", "couponApplied");

        collector.setConfigValue("capabilities", List.of(Map.of("feature", "threadExecutor", "ratio", 100),
                Map.of("feature", "batchReporting", "ratio", 100)));
        restart(app, "batchReporting on");
        reportAndFlush(app, "addressEntered", "shippingChosen", "orderPlaced");

        collector.setConfigValue("capabilities", List.of(Map.of("feature", "threadExecutor", "ratio", 100),
                Map.of("feature", "batchReporting", "ratio", 0)));
        collector.setConfigValue("recordAndUploadPolicy", "RecordAllUploadWiFi");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE); // the app declares it
        connect(app, ConnectivityManager.TYPE_WIFI);
        restart(app, "upload policy RecordAllUploadWiFi, the device on Wi-Fi");
        reportAndFlush(app, "wishlistOpened");
        connect(app, ConnectivityManager.TYPE_MOBILE);
        String mobileSession = restart(app, "the device on mobile data");
        reportAndFlush(app, "reviewRead");
        EventStore database = new ReportStoreFactory(app).createStore();
        for (String session : database.listSessionIds()) {
            System.out.println("GB.db holds " + database.loadSession(session).size() + " event(s) of session " + session);
        }
        connect(app, ConnectivityManager.TYPE_WIFI);
        int before = collector.getUploads().size();
        restart(app, "the device on Wi-Fi again: the new session sends what GB.db kept");
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            List<Upload> uploads = collector.getUploads();
            if (uploads.subList(before, uploads.size()).stream().anyMatch(u -> mobileSession.equals(u.sessionId))) {
                break;
            }
        }
        printUploads(before);
        collector.setConfigValue("recordAndUploadPolicy", "All");
    }

    public void reportAndFlush(ExampleApplication app, String... events) {
        int before = collector.getUploads().size();
        for (String event : events) {
            Glassbox.reportCustomEvent(event, Collections.<String, Object>singletonMap("step", event));
        }
        long start = System.currentTimeMillis();
        boolean flushed = Glassbox.flushEventsSync(app);
        System.out.println("flushEventsSync returned " + flushed + " after " + (System.currentTimeMillis() - start)
                + " ms; by then the collector received:");
        printUploads(before);
    }

    /** Stops the session and starts a new one; returns its id. */
    public String restart(ExampleApplication app, String why) throws InterruptedException {
        Glassbox.stop();
        awaitAnswer(app, "stopped");
        System.out.println("new session, " + why);
        app.startRecording();
        awaitAnswer(app, "started");
        return Glassbox.getSessionId();
    }

    public static void connect(ExampleApplication app, int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** One line per upload since the first index: where it went, and the events its decrypted JSON holds. */
    public static void printUploads(int from) {
        List<Upload> uploads = collector.getUploads();
        if (uploads.size() == from) {
            System.out.println("  nothing");
        }
        for (Upload upload : uploads.subList(from, uploads.size())) {
            StringBuilder names = new StringBuilder();
            // custom events' names (after the context of the closest action), activities' labels
            Matcher matcher = Pattern.compile("\"payload\":\\{[^{}]*?\"name\":\"([^\"]+)\"|\"label\":\"([^\"]+)\"")
                    .matcher(String.valueOf(upload.text()));
            while (matcher.find()) {
                names.append(names.length() > 0 ? ", " : "")
                        .append(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            System.out.println("  " + upload.kind + " upload of session " + upload.sessionId
                    + ("batch".equals(upload.kind) ? ", " + upload.cookies.get("CLSBATCH") + " events in the batch"
                    : ", hit " + upload.hitId)
                    + ": " + names);
        }
    }
}
