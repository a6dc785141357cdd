package com.soltefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.soltefen.mobile.session.WorkHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.collector.CollectorServer;
import stubs.collector.Upload;

/** Every event reaches the collector: flush, termination, batch reporting, the service transport. */
@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {

    public final Application app = RuntimeEnvironment.getApplication();
    public CollectorServer collector;

    @Before
    public void setUp() throws Exception {
        collector = new CollectorServer("app-1");
        collector.setQuiet(true);
        collector.start();
        collector.setConfigValue("sessionActivationEnabled", false); // uploads start without waiting for a user action
    }

    @After
    public void tearDown() {
        Glassbox.stop();
        collector.stop();
    }

    /** Starts a session with these capabilities and waits until its recording started. */
    public void startRecording(Map<?, ?>... capabilities) throws InterruptedException {
        collector.setConfigValue("capabilities", new ArrayList<>(Arrays.asList(capabilities)));
        CaptureChainTest.startRecording(collector, CaptureChainTest.settings(collector));
    }

    public static Map<String, Object> capability(String feature, int ratio) {
        return Map.of("feature", feature, "ratio", ratio);
    }

    /** The uploads whose decrypted text holds the text. */
    public List<Upload> uploadsWith(String text) {
        List<Upload> found = new ArrayList<>();
        for (Upload upload : collector.getUploads()) {
            if (upload.text() != null && upload.text().contains(text)) {
                found.add(upload);
            }
        }
        return found;
    }

    /** The first upload whose decrypted text holds the text, null when none arrives within 20 s. */
    public Upload awaitUploadWith(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            List<Upload> found = uploadsWith(text);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    public static void reportCustomEvent(String name) {
        Glassbox.reportCustomEvent(name, Collections.<String, Object>singletonMap("cartTotal", 42));
    }

    @Test
    public void flushDeliversPendingEventsBeforeReturning() throws InterruptedException {
        collector.setConfigValue("reportEventIntervalSec", 600);
        startRecording(capability("threadExecutor", 100), capability("batchReporting", 0));
        reportCustomEvent("checkoutDone");
        assertTrue(Glassbox.flushEventsSync(app));
        assertEquals(collector.getUploads().toString(), 1, uploadsWith("checkoutDone").size());
    }

    @Test
    public void failedUploadAtTerminationIsKeptAndSentByTheNextSession() throws Exception {
        startRecording(capability("threadExecutor", 100), capability("batchReporting", 0));
        String crashedSession = Glassbox.getSessionId();
        int port = Integer.parseInt(collector.getReportUrl().replaceAll(".*:", ""));
        collector.stop();
        Glassbox.getAgent().crashHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("checkout crashed"));
        Glassbox.stop();

        collector.start(port);
        startRecording(capability("threadExecutor", 100), capability("batchReporting", 0));
        Upload upload = awaitUploadWith("checkout crashed");
        assertNotNull(collector.getUploads().toString(), upload);
        assertEquals(crashedSession, upload.sessionId);
    }

    @Test
    public void batchReportingSendsOneBatchHoldingTheEvents() throws InterruptedException {
        collector.setConfigValue("reportEventIntervalSec", 600);
        startRecording(capability("threadExecutor", 100), capability("batchReporting", 100));
        for (String step : new String[]{"cartStep", "payStep", "confirmStep"}) {
            reportCustomEvent(step);
        }
        assertTrue(Glassbox.flushEventsSync(app));
        List<Upload> uploads = uploadsWith("cartStep");
        assertEquals(collector.getUploads().toString(), 1, uploads.size());
        Upload batch = uploads.get(0);
        assertEquals("batch", batch.kind);
        assertEquals("3", batch.cookies.get("CLSBATCH"));
        assertTrue(batch.text(), batch.text().contains("payStep") && batch.text().contains("confirmStep"));
    }

    @Test
    public void everyEventArrivesWhenDispatchesShareEventsInProcess() throws InterruptedException {
        collector.setConfigValue("reportEventIntervalSec", 1);
        collector.setConfigValue("useRpc", false);
        startRecording(capability("threadExecutor", 100), capability("batchReporting", 0));
        for (int i = 0; i < 40; i++) {
            reportCustomEvent("step" + i + ".");
            if (i == 34) { // the first 35 go in one dispatch (it pauses every 10 events), the next tick comes meanwhile
                assertNotNull(awaitUploadWith("step0."));
            }
        }
        for (int i = 0; i < 40; i++) {
            assertNotNull("step" + i, awaitUploadWith("step" + i + "."));
        }
    }

    @Test
    public void eventsGoThroughTheServiceTheManifestDeclares() throws InterruptedException {
        collector.setConfigValue("reportEventIntervalSec", 1);
        startRecording(capability("batchReporting", 0));
        reportCustomEvent("checkoutDone");
        Intent request = null;
        for (long end = System.currentTimeMillis() + 20_000; request == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            request = shadowOf(app).getNextStartedService();
        }
        assertNotNull(request);
        assertEquals(GlassboxJob.class.getName(), request.getComponent().getClassName());
        Robolectric.buildService(GlassboxJob.class, request).create().startCommand(0, 1); // what Android does
        assertNotNull(collector.getUploads().toString(), awaitUploadWith("checkoutDone"));
    }

    @Test
    public void requestOfNoEventIdsIsAnsweredAsFailed() {
        List<Bundle> results = new ArrayList<>();
        Map<String, Object> work = new HashMap<>();
        work.put("Request", 1);
        work.put("event_ids", new ArrayList<Integer>());
        work.put("receiver", new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        });
        new WorkHandler(app).handleWork(work);
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBoolean("result"));
        assertEquals(1, results.get(0).getInt("Request")); // the dispatcher's pending callback of that request
    }
}
