/*
 * Declares the contract for sending events and event ids, with each outcome delivered
 * asynchronously through ResultCallback as either a Throwable or a KeyValueStore of typed values.
 * AppInfo gathers the app's identity, hosts, session tokens and user properties, plus the string
 * keys under which settings are read. The int and string constants name priorities, states,
 * request fields and event type names shared by implementations.
 */
package com.soltefen.mobile.service;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.soltefen.mobile.events.EventConfig;

public interface Configs {

    /**
     * Receives the outcome of a send: either the Throwable that ended it or the values it
     * returned.
     */
    interface ResultCallback {

        void onFailure(Throwable th);

        void onResult(KeyValueStore result);
    }

    /**
     * Read-only view of a result's values by key, typed as boolean, int or string.
     */
    interface KeyValueStore {

        boolean getBoolean(String key);

        int getInt(String key);

        String getString(String key);
    }

    interface AppInfo {

        /**
         * Keys under which app settings are looked up; the two constants ending in _ENGINE_NAME
         * hold engine names, not keys.
         */
        String APPLICATION_CONFIG_URL_KEY = "applicationConfigUrl";
        String APP_ID_KEY = "appid";
        String CERT_KEY = "cert";
        String CONFIG_PATH_KEY = "configPath";
        String CUID_ALT_KEY = "CUID";
        String CUID_KEY = "CUID";
        String DEVICE_MONITOR_SESSION_RATIO_KEY = "deviceMonitorSessionRation";
        String DISABLE_NATIVE_DETECTION_KEY = "disableNativeDetection";
        String DISABLE_NEW_SESSIONIZING_KEY = "disableNewSessionizing";
        String DISCARD_ALL_NATIVE_SCREENS_KEY = "discardAllNativeScreens";
        String DOM_RECORDING_ENABLED_KEY = "domRecordingEnabled";
        String EXTERNAL_PLUGIN_ENGINE_KEY = "externalPluginEngine";
        String FLUTTER_ENGINE_NAME = "Flutter";
        String IS_ANDROIDX_SUPPORTED_KEY = "isAndroidXSupported";
        String IS_FRAGMENTS_SUPPORTED_KEY = "isFragmentsSupported";
        String IS_HYBRID_MODE_KEY = "isHybridMode";
        String IS_INTERNAL_CONFIG_KEY = "isInternalConfig";
        String MONITOR_SESSION_KEY = "monitorSession";
        String MONITOR_SESSION_RATIO_KEY = "monitorSessionRatio";
        String PERMIT_OFFLINE_EXECUTION_KEY = "permitOfflineExecution";
        String REACT_NATIVE_ENGINE_NAME = "ReactNative";
        String SCREENS_TO_EXCLUDE_KEY = "screensToExclude";
        String SDK_TYPE_KEY = "sdkType";
        String SENSITIVE_DATA_HARDENING_ANALYTICS_KEY = "sensitiveDataHardeningAnalytics";
        String SENSITIVE_DATA_HARDENING_CONFIG_KEY = "sensitiveDataHardeningConfiguration";
        String URL_KEY = "url";
        String USER_PROPERTIES_KEY = "userProperties";

        String getAppId();

        /** The certificate asset the server's TLS certificate is checked against, or null. */
        String getCert();

        /** The report URL (primary host). */
        String getToken();

        /** The additional report URL (second host), or null. */
        String getBackupToken();

        void setBackupToken(String backupPublicToken);

        /** The base URL of the key and application configuration requests. */
        String getConfigUrl();

        /** Session tokens (cookies) of the primary host, sent back as cookie parameters. */
        Map<String, String> getPrimaryMetadata();

        /** Session tokens (cookies) of the additional host. */
        Map<String, String> getSecondaryMetadata();

        JSONObject getUserProperties();

        /** The user properties as query parameters of the upload URLs. */
        Map<String, String> getUrlParameters();

        /** The id signed into the challenge header, "GB-AUTH-&lt;authId&gt;". */
        String getAuthId();

        String getDeviceId();

        String getSessionId();

        boolean isSessionizingDisabled();

        boolean isInternalConfig();
    }

    /**
     * Priority levels, where PRIORITY_HIGH is the larger value.
     */
    int PRIORITY_LOW = 1;
    int PRIORITY_HIGH = 2;

    /**
     * State codes; the values skip 3, so they are distinct codes rather than a contiguous range.
     */
    int STATE_IDLE = 0;
    int STATE_ACTIVE = 1;
    int STATE_PAUSED = 2;
    int STATE_FAILED = 4;
    int STATE_UNKNOWN = 5;

    /**
     * Names and keys shared by the code that builds requests and the code that reads them.
     */
    String REQUEST_NAME = "Request";
    int REQUEST_CODE = 85492;
    String EVENTS_KEY = "events";
    String EVENT_IDS_KEY = "event_ids";
    String COMPLETED_EVENTS_KEY = "completedEvents";
    String TOKEN_KEY = "token";
    String ADDITIONAL_TOKEN_KEY = "additionalToken";
    String RECEIVER_KEY = "receiver";
    String RESULT_KEY = "result";
    String CUSTOM_DATA_KEY = "customData";
    String AGENT_METADATA_KEY = "agentMetadata";
    String SESSION_KEY = "session";
    String SECURITY_BREACH_KEY = "securityBreach";

    /**
     * Six event type names, kept in a fixed order.
     */
    String[] EVENT_TYPE_NAMES = {"Event", "EventIds", "FetchConfiguration", "DatabaseStore", "FAILURE", "BatchEvent"};

    /**
     * Sends the ids together with the token; the outcome arrives through result rather than as a
     * return value.
     */
    void sendEventIds(List<Integer> eventIds, String token, Configs.ResultCallback result);

    /**
     * Reports whether a callback is still waiting for the request with this id.
     */
    boolean isCallbackPending(int requestId);

    /**
     * Accepts any EventConfig subtype; the outcome arrives through result.
     */
    void sendEvents(List<? extends EventConfig> marks, Configs.ResultCallback result);
}
