package com.soltefen.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.crawl.EventStore;
import com.soltefen.mobile.crawl.ReportStoreFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/**
 * Runs {@link ExampleApplication} under Robolectric (through JUnitCore) against the collector stand-in, and
 * prints what the SDK told the app: a monitored session, then, with monitorSessionRatio 0, an excluded one.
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
                Map.of("feature", "batchReporting", "ratio", 0)));
        collector.setConfigValue("sessionActivationEnabled", false);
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

    @Test
    public void run() throws InterruptedException {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.answers.poll(20, TimeUnit.SECONDS);
        System.out.println("started: " + Glassbox.isStarted() + ", session id: " + Glassbox.getSessionId());
        Thread.sleep(1000); // the recording parts start right after the callback
        System.out.println("the app shows its main screen and reports a custom event");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Glassbox.reportCustomEvent("checkoutDone", Collections.<String, Object>singletonMap("cartTotal", 42));
        for (Upload upload : collector.awaitUploads(2, 20000)) {
            System.out.println("collector received: " + upload);
        }
        deliverEveryEvent(app);

        Glassbox.stop();
        app.answers.poll(5, TimeUnit.SECONDS);
        System.out.println("collector now serves monitorSessionRatio 0");
        collector.setConfigValue("monitorSessionRatio", 0);
        app.startRecording();
        app.answers.poll(20, TimeUnit.SECONDS);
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

    public static void awaitAnswer(ExampleApplication app, String prefix) throws InterruptedException {
        for (String answer = ""; answer != null && !answer.startsWith(prefix); ) {
            answer = app.answers.poll(20, TimeUnit.SECONDS);
        }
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
            // custom events' names, activities' labels
            Matcher matcher = Pattern.compile("\"payload\":\\{\"name\":\"([^\"]+)\"|\"label\":\"([^\"]+)\"")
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
