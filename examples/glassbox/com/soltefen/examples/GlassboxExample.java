package com.soltefen.examples;

import com.soltefen.mobile.Glassbox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import stubs.collector.CollectorServer;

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
        collector.start();
        System.setProperty("collector.url", collector.getReportUrl());
        System.out.println("collector at " + collector.getReportUrl());
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop();
    }

    @Test
    public void run() throws InterruptedException {
        ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
        app.answers.poll(20, TimeUnit.SECONDS);
        System.out.println("started: " + Glassbox.isStarted() + ", session id: " + Glassbox.getSessionId());

        Glassbox.stop();
        app.answers.poll(5, TimeUnit.SECONDS);
        System.out.println("collector now serves monitorSessionRatio 0");
        collector.setConfigValue("monitorSessionRatio", 0);
        app.startRecording();
        app.answers.poll(20, TimeUnit.SECONDS);
        System.out.println("started: " + Glassbox.isStarted());
        Glassbox.stop();
    }
}
