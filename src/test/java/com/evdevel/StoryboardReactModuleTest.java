package com.evdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.GlassboxSessionTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.collector.CollectorServer;

/** The "Storyboard" React Native module, called as JS calls it, against the collector stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoryboardReactModuleTest {

    public final GlassboxSessionTest session = new GlassboxSessionTest();
    public StoryboardReactModule storyboard;

    @Before
    public void setUp() throws Exception {
        session.collector = new CollectorServer("app-1");
        session.collector.setQuiet(true);
        session.collector.start();
        storyboard = (StoryboardReactModule) new StoryboardPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        storyboard.handleSessionInitialized(args -> session.answers.add(String.valueOf(args[0])));
    }

    @After
    public void tearDown() {
        storyboard.optIn();
        session.tearDown();
    }

    public void start() {
        storyboard.start(session.collector.getReportUrl(), "app-1", false, false, JavaOnlyArray.of(), false, 100, null);
    }

    @Test
    public void startedSessionRecordsTheScreenJsNames() throws InterruptedException {
        session.collector.setConfigValue("capabilities", Collections.singletonList(Map.of("feature", "threadExecutor", "ratio", 100)));
        session.collector.setConfigValue("sessionActivationEnabled", false);
        session.collector.setConfigValue("integrations", Collections.singletonList(Map.of("id", "1", "domain", "crashlytics")));
        start();
        assertEquals("sessionInitialized", session.answers.poll(20, TimeUnit.SECONDS));
        Thread.sleep(1000); // the recording parts start right after the configuration
        Robolectric.buildActivity(Activity.class).setup();
        storyboard.startScreen("Checkout");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(session.collector.getUploads().toString(), session.awaitUploadWith("\"screenName\":\"Checkout\""));
    }

    @Test
    public void negativeDelayAndOptedOutAppAreRefused() {
        storyboard.startScreenWithDelay("Checkout", -1);
        assertTrue(ShadowLog.getLogsForTag("Storyboard").toString().contains("delayMS must be >= 0"));
        storyboard.optOut();
        start();
        assertFalse(Glassbox.isStarted());
        assertTrue(session.collector.getRequests().isEmpty());
    }
}
