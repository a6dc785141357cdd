package com.soltefen.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.soltefen.mobile.Glassbox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubs.collector.CollectorServer;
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
        // uploads through the in-process transport, from the first event on
        collector.setConfigValue("capabilities", Collections.singletonList(Map.of("feature", "threadExecutor", "ratio", 100)));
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

    /** Waits for the session callback's answer that starts with the text (the app prints each answer). */
    public static void awaitAnswer(ExampleApplication app, String answer) throws InterruptedException {
        for (String next = app.answers.poll(20, TimeUnit.SECONDS); next != null && !next.startsWith(answer); ) {
            next = app.answers.poll(20, TimeUnit.SECONDS);
        }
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

        Glassbox.stop();
        app.answers.poll(5, TimeUnit.SECONDS);
        System.out.println("collector now serves monitorSessionRatio 0");
        collector.setConfigValue("monitorSessionRatio", 0);
        app.startRecording();
        awaitAnswer(app, "excluded");
        System.out.println("started: " + Glassbox.isStarted());
        Glassbox.stop();
    }
}
