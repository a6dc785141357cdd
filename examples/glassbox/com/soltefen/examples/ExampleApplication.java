package com.soltefen.examples;

import android.app.Application;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.SessionCallback;
import com.soltefen.mobile.StartupSettings;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** An app that records its sessions: starts the SDK in onCreate, against the collector at "collector.url". */
public class ExampleApplication extends Application implements SessionCallback {

    public static final String APP_ID = "example-app";
    public final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // the app's own handler of uncaught exceptions, set before the SDK starts
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("the app's own uncaught-exception handler was called: " + e));
        Glassbox.setSessionCallback(this);
        startRecording();
    }

    public void startRecording() {
        Glassbox.start(settings().build());
    }

    public StartupSettings.StartupSettingsBuilder settings() {
        return StartupSettings.StartupSettingsBuilder.aSettingsBuilder()
                .withReportUrl(System.getProperty("collector.url"))
                .withAppId(APP_ID)
                .withApplicationCtx(this);
    }

    public void answer(String what) {
        System.out.println("session callback: " + what);
        answers.add(what);
    }

    @Override
    public void onSessionInitialized() {
        answer("initialized");
    }

    @Override
    public void onSessionStarted(Map<String, Object> config) {
        answer("started, session id " + Glassbox.getSessionId());
    }

    @Override
    public void onConfigurationUpdated(Map<String, Object> config) {
        answer("configuration updated");
    }

    @Override
    public void onSessionStopped() {
        answer("stopped");
    }

    @Override
    public void onSessionFailed(Throwable e) {
        answer("failed: " + e);
    }

    @Override
    public void onSessionWarning(String warning) {
        answer("warning: " + warning);
    }

    @Override
    public void onSessionExcluded(String reason, Map<String, Object> config) {
        answer("excluded: " + reason);
    }
}
