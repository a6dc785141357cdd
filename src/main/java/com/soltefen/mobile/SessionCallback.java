package com.soltefen.mobile;

import java.util.Map;

/** What the app is told about its session. */
public interface SessionCallback {

    void onSessionInitialized();

    void onSessionStarted(Map<String, Object> config);

    void onConfigurationUpdated(Map<String, Object> config);

    void onSessionStopped();

    void onSessionFailed(Throwable e);

    void onSessionWarning(String warning);

    void onSessionExcluded(String reason, Map<String, Object> config);
}
