package com.evdevel.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.evdevel.StoryboardPackage;
import com.evdevel.StoryboardReactModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.soltefen.mobile.Glassbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/**
 * A React Native host under Robolectric (through JUnitCore): does what the JS bridge does with the "Storyboard"
 * module (its @ReactMethods, with JavaOnlyMap/JavaOnlyArray for JS objects and arrays) against the collector
 * stand-in, and prints the JS callbacks and the collector's uploads. The module's callbacks that carry a map
 * (session started/excluded with configuration, integrationTokens) build a WritableNativeMap, which needs React
 * Native's native library: not called here. Neither are the view methods (setViewTag, setViewAsSensitive,
 * disableViewHiding, trackView): they resolve React view tags through the UIManagerModule of a running React
 * instance, whose NativeViewHierarchyManager needs the com.facebook.react.R an app build generates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StoryboardExample {

    public static final String APP_ID = "rn-app";

    public final BlockingQueue<String> js = new LinkedBlockingQueue<>();

    /** A JS callback: prints and keeps what the module hands it. */
    public Callback js(final String name) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                String call = name + Arrays.toString(args);
                System.out.println("JS " + call);
                js.add(call);
            }
        };
    }

    public static class MainActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        CollectorServer collector = new CollectorServer(APP_ID);
        collector.setConfigValue("capabilities", Arrays.asList(Map.of("feature", "threadExecutor", "ratio", 100),
                Map.of("feature", "batchReporting", "ratio", 0))); // one event per upload
        collector.setConfigValue("sessionActivationEnabled", false);
        collector.setConfigValue("integrations", Collections.singletonList(Map.of("id", "1", "domain", "https://replay.example.com/session")));
        collector.start();
        System.out.println("collector at " + collector.getReportUrl());
        Application app = RuntimeEnvironment.getApplication();
        // the React Native app lists the package; its module is what JS calls as "Storyboard"
        StoryboardReactModule storyboard = (StoryboardReactModule) new StoryboardPackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);
        System.out.println("JS module: " + storyboard.getName());

        System.out.println("JS: Storyboard.start(...)");
        storyboard.handleSessionInitialized(js("sessionInitialized"));
        storyboard.handleSessionStopped(js("sessionStopped"));
        storyboard.start(collector.getReportUrl(), APP_ID, false, false, JavaOnlyArray.of("SplashScreen"), false, 100, "user-7");
        js.poll(20, TimeUnit.SECONDS);
        Thread.sleep(1000); // the recording parts start right after the callback
        storyboard.sessionId(js("sessionId"), js("sessionIdError"));
        storyboard.isIntegrationTokensReady("crashlytics", js("crashlyticsReady"), js("crashlyticsError"));
        storyboard.generateSessionLink(js("sessionLink"), js("sessionLinkError"));

        System.out.println("JS: the app renders its Checkout screen");
        Robolectric.buildActivity(MainActivity.class).setup();
        storyboard.notifyScreenLoadBegin("Checkout");
        storyboard.startScreen("Checkout");
        storyboard.startScreenWithDelay("Checkout", -1);
        shadowOf(Looper.getMainLooper()).idle();
        storyboard.notifyScreenLoaded("Checkout");
        storyboard.reportEvent("addToCart", JavaOnlyMap.of("sku", "A-1", "qty", 2, "tags", JavaOnlyArray.of("sale")));
        storyboard.notifyScreenUnload("Checkout");
        for (Upload upload : collector.awaitUploads(3, 20000)) {
            System.out.println("collector received: " + upload);
        }

        System.out.println("JS: Storyboard.stop(), then the user opts out and the app starts again");
        storyboard.stop();
        storyboard.optOut();
        int requests = collector.getRequests().size();
        storyboard.start(collector.getReportUrl(), APP_ID, false, false, JavaOnlyArray.of(), false, 100, null);
        System.out.println("started: " + Glassbox.isStarted() + ", new collector requests: " + (collector.getRequests().size() - requests));
        storyboard.optIn();
        collector.stop();
    }
}
