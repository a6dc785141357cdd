package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdevel.StoryboardPackage;
import com.evdevel.StoryboardReactModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.soltefen.mobile.tasks.UiThreadExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.collector.Upload;

/** A running session: the configuration refresh the collector asks for, out of memory, process metrics, the session link. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {

    public final GlassboxSessionTest session = new GlassboxSessionTest();

    @Before
    public void setUp() throws Exception {
        session.setUp();
    }

    @After
    public void tearDown() {
        session.tearDown();
    }

    public long configFetches() {
        return session.collector.getRequests().stream().filter(r -> r.startsWith("GET /mobile/config/")).count();
    }

    public void reportAndAwait(String event) throws InterruptedException {
        Glassbox.reportCustomEvent(event, Collections.<String, Object>emptyMap());
        assertNotNull(session.collector.getUploads().toString(), session.awaitUploadWith(event));
    }

    @Test
    public void newConfigVersionRefetchesOnceAndTheSameVersionNot() throws InterruptedException {
        session.startRecording();
        reportAndAwait("beforeChange");
        assertEquals(1, configFetches());
        session.collector.setConfigVersion("7");
        reportAndAwait("afterChange");
        assertEquals("configuration updated", session.answers.poll(20, TimeUnit.SECONDS));
        assertEquals(2, configFetches());
        // the answers to these uploads carry version 7 again
        reportAndAwait("sameVersion");
        reportAndAwait("sameVersionAgain");
        assertNull(session.answers.poll(2, TimeUnit.SECONDS));
        assertEquals(2, configFetches());
    }

    @Test
    public void outOfMemoryInUiWorkReportsACrashAndStopsTheAgent() throws InterruptedException {
        session.startRecording();
        UiThreadExecutor uiExecutor = Glassbox.getAgent().uiExecutor;
        Thread worker = new Thread(() -> uiExecutor.execute(new UiThreadExecutor.BaseUiAction() {
            @Override
            public void execute() {
                throw new OutOfMemoryError("bitmap of 4 GB");
            }
        }));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle(); // the UI thread runs the action
        assertEquals("stopped", session.answers.poll(20, TimeUnit.SECONDS));
        assertNull(Glassbox.getAgent());
        assertNotNull(session.collector.getUploads().toString(), session.awaitUploadWith("bitmap of 4 GB"));
    }

    @Test
    public void activityEventCarriesMemoryAndCpuMetrics() throws InterruptedException {
        session.startRecording(Map.of("feature", "cpuProfiling", "ratio", 100));
        Robolectric.buildActivity(GlassboxSessionTest.CartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Upload upload = session.awaitUploadWith("CartActivity");
        assertNotNull(session.collector.getUploads().toString(), upload);
        assertTrue(upload.text(), upload.text().contains("\"metrics\":{\"memoryLevel\""));
        assertTrue(upload.text(), upload.text().contains("\"cpu\":["));
    }

    @Test
    public void sessionLinkReachesJs() throws InterruptedException {
        session.collector.setConfigValue("integrations", List.of(Map.of("id", "1", "domain", "https://replay.example.com/s")));
        assertEquals("started", session.start("app-1"));
        StoryboardReactModule storyboard = (StoryboardReactModule) new StoryboardPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        storyboard.generateSessionLink(args -> session.answers.add("link " + args[0]), args -> session.answers.add("error"));
        String link = session.answers.poll(5, TimeUnit.SECONDS);
        assertTrue(link, link.startsWith("link https://replay.example.com/s?appId=app-1&reportUrl=http"));
        assertTrue(link, link.endsWith("&sessionId=" + Glassbox.getSessionId()));
    }
}
