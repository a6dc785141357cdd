package com.soltefen.mobile.service;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.crawl.EncryptionHandler;
import com.soltefen.mobile.dispatch.DispatchTotals;
import com.soltefen.mobile.errors.ApplicationIdNotDefinedException;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network2.HttpClient;
import com.soltefen.mobile.util.LocaleUtils;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class ConfigUploader implements ConfigRequest {

    public final UrlBuilder urlBuilder;
    public final Configs.AppInfo sessionInfo;
    public final HttpClient httpClient;
    public final CookieBuilder cookieHeaders;
    public final PayloadEncryptor jsonEncoder;
    public final CookieBuilder batchCookieHeaders;
    public final Map<String, String> requestHeaders;

    public static final Logger logger = LogFactory.getLogger(ConfigUploader.class);


    public ConfigUploader(HttpClient httpClient, Configs.AppInfo sessionInfo, UrlBuilder urlBuilder, PayloadEncryptor jsonEncoder, String mobileSessionId) {
        this.sessionInfo = sessionInfo;
        this.httpClient = httpClient;
        this.urlBuilder = urlBuilder;
        this.jsonEncoder = jsonEncoder;
        // Event, config and screenshot requests use the primary builder, which stores cookies. The
        // batch builder, with secondary metadata and no cookie storage, serves only non-video
        // batches. Both carry the session id as the referrer cookie.
        cookieHeaders = new CookieBuilder(sessionInfo.getAppId(), sessionInfo.getPrimaryMetadata(), true);
        cookieHeaders.setSessionId(mobileSessionId);
        batchCookieHeaders = new CookieBuilder(sessionInfo.getAppId(), sessionInfo.getSecondaryMetadata(), false);
        batchCookieHeaders.setSessionId(mobileSessionId);
        requestHeaders = new HashMap<>();
        // This is the base header set; every post copies it, so per-request headers never land
        // here.
        requestHeaders.put("Content-Type", "application/octet-stream");
    }

    @Override
    public String fetchKeyConfiguration() throws ConnectException, ApplicationIdNotDefinedException {
        final String configUrl = keyConfigUrl();
        logger.log('d', "Key Config Url %s", configUrl);
        // Type 3 selects "d" from EVENT_TYPE_NAMES for CLSTYPE; the application configuration uses
        // 2, which gives "c".
        cookieHeaders.setEventCookie(sessionInfo.getSessionId(), 0, EventType.configuration, 3);
        return parseConfigResponse(httpClient.get(configUrl, cookieHeaders, null));
    }


    @Override
    public String fetchApplicationConfiguration(Map<String, String> parameters) throws ApplicationIdNotDefinedException, ConnectException {
        final String configUrl = applicationConfigUrl();
        logger.log('d', "Application Configuration url %s", configUrl);
        // This must run before setEventCookie so that CUID is part of this request's cookie.
        putUserIdCookie();
        cookieHeaders.setEventCookie(sessionInfo.getSessionId(), 0, EventType.configuration, 2);
        return parseConfigResponse(httpClient.get(configUrl, cookieHeaders, parameters));
    }

    /**
     * 200 with a non-empty body returns the body. 404 and an empty 200 body both mean the app id
     * is not defined. -1 is a connection failure, with the body as the message. Any other code is
     * a ConnectException.
     */
    public final String parseConfigResponse(HttpClient.HttpResponse conf) throws ApplicationIdNotDefinedException, ConnectException {
        int responseCode = conf.getStatusCode();
        // Only real HTTP codes are logged here; -1 is logged as an error below.
        if (responseCode > 0) {
            logger.log('i', "Fetch app configuration result %d", responseCode);
        }
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                logger.log('w', "No application configuration for app %s", sessionInfo.getAppId());
                throw new ApplicationIdNotDefinedException(sessionInfo.getAppId());
            case -1:
                logger.log('e', "Error fetching application configuration: %s", conf.getBody());
                throw new ConnectException(conf.getBody());
            default:
                logger.log('w', "Unexpected state, response should be 200");
                throw new ConnectException("Error fetching application configuration: HTTP error " + responseCode);
        }

        final String response = conf.getBody();
        if (TextUtils.isEmpty(response)) {
            throw new ApplicationIdNotDefinedException(response);
        }
        return response;
    }

    public final String keyConfigUrl() {
        String endpoint = sessionInfo.getConfigUrl();
        // Without a dedicated config URL, the event upload token host serves configuration too.
        if (endpoint == null) {
            endpoint = sessionInfo.getToken();
        }
        return urlBuilder.keyConfigurationUrl(endpoint, sessionInfo.getAppId());
    }


    @Override
    public boolean sendJson(final String json, final String mobileSessionId, final int hitId, EventType event, UUID correlationId, String commandGroupKey, DispatchTotals bytesUploaded, String integrationId) {
        if (json == null) {
            throw new NullPointerException("json");
        }
        final Pair<String, EncryptionHandler> keyAndHandler = jsonEncoder.getPayloadKeyAndHandler();
        final byte[] payload = jsonEncoder.encrypt(json, keyAndHandler.second);
        // The encryptor's key id goes as batchKey and becomes the X-Glassbox-Client-Key header.
        // The caller's commandGroupKey becomes X-Glassbox-Group-Key, so the two names swap meaning
        // on the way down.
        return sendMetadata(payload, mobileSessionId, hitId, event, keyAndHandler.first, correlationId, commandGroupKey, bytesUploaded, integrationId, false);
    }

    @Override
    public boolean sendBatch(final byte[] encryptedMetadata, String mobileSessionId, int hitId, String batchKey, int type, DispatchTotals bytesUploaded, String integrationId, boolean isVideo) {
        if (encryptedMetadata == null) {
            throw new NullPointerException("metadata");
        }
        // Only types 0 and 1 pass, giving CLSTYPE "a" or "s"; anything else is rejected before any
        // cookie is changed.
        switch (type) {
            case 0:
            case 1:
                break;
            default:
                throw new IllegalArgumentException("Type " + type + " is not supported");
        }
        // Video batches go to the token host with the primary cookies; all others go to the backup
        // token with the batch cookies.
        final String url = isVideo ? sessionInfo.getToken() : sessionInfo.getBackupToken();
        final CookieBuilder headers = isVideo ? cookieHeaders : batchCookieHeaders;
        return postBatch(url, isVideo, headers, encryptedMetadata, mobileSessionId, hitId, batchKey, type, bytesUploaded, integrationId);
    }

    @Override
    public boolean sendScreenshot(byte[] encryptedMetadata, String mobileSessionId, int hitId, UUID correlationId, DispatchTotals bytesUploaded, String integrationId) {
        final Pair<String, EncryptionHandler> keyAndHandler = jsonEncoder.getPayloadKeyAndHandler();
        // The bytes are encrypted with the current payload key, and its key id goes as the client
        // key header.
        byte[] payload = jsonEncoder.encrypt(encryptedMetadata, keyAndHandler.second);
        return sendBatchWithUuid(payload, mobileSessionId, hitId, keyAndHandler.first, correlationId, bytesUploaded, integrationId);
    }

    @Override
    public boolean sendMetadata(byte[] encryptedMetadata, String mobileSessionId, int hitId, EventType event, String batchKey, UUID correlationId, String commandGroupKey, DispatchTotals bytesUploaded, String integrationId, boolean indexDb) {
        if (encryptedMetadata == null) {
            throw new NullPointerException("metadata");
        }
        // Send metadata to event upload URL
        return postJson(sessionInfo.getToken(), true, cookieHeaders, encryptedMetadata, mobileSessionId, hitId, event, batchKey, correlationId, commandGroupKey, bytesUploaded, integrationId, indexDb);
    }

    /**
     * @param url                   - the host url to post the body to
     * @param mainHost              - whether the url is the main host, only logged
     * @param cookieHeaders         - cookie content to add to http
     * @param json                  - the actual body of the http request
     * @param mobileSessionId       - session id of the current running session
     * @param hitId                 - current hit id
     * @param event                 - current event type
     * @param commandGroupKey       - value of the X-Glassbox-Client-Key header
     * @param correlationId         - value of the X-Glassbox-Correlation-UUID header, may be null
     * @param catalogIdGroupKey     - value of the X-Glassbox-Group-Key header, may be empty
     * @param bytesUploaded         - upload totals passed to the http client
     * @param integrationId         - integration id cookie value, may be null
     * @param storeInDatabase       - sets or clears the CLSDB cookie parameter
     * @return true if successful and false if not
     */
    public final boolean postJson(final String url, boolean mainHost, final CookieBuilder cookieHeaders, byte[] json, final String mobileSessionId, final int hitId, EventType event, String commandGroupKey, UUID correlationId, String catalogIdGroupKey, DispatchTotals bytesUploaded, String integrationId,
                             boolean storeInDatabase) {

        // Params must be set before setEventCookie, because the cookie string is formatted from
        // params at that moment. Setting them afterwards would send the previous request's
        // integration id or CLSDB. A null integration id removes the earlier one.
        cookieHeaders.setIntegrationId(integrationId);
        cookieHeaders.setDatabaseFlag(storeInDatabase);
        cookieHeaders.setEventCookie(mobileSessionId, hitId, event, 0);

        final String jsonUrl = urlBuilder.eventUrl(url, sessionInfo.getAppId(), mobileSessionId, hitId, sessionInfo.getUrlParameters());
        logger.log('d', "Json url %s is main host %b", jsonUrl, mainHost);
        // this request's own headers: an earlier event's correlation id and group key don't go with it
        final Map<String, String> requestHeaders = new HashMap<>(this.requestHeaders);
        requestHeaders.put("X-Glassbox-Client-Key", commandGroupKey);

        if (correlationId != null) {
            requestHeaders.put("X-Glassbox-Correlation-UUID", correlationId.toString());
        }

        // The group key header is added only when non-empty; the correlation header only when
        // non-null.
        if (!TextUtils.isEmpty(catalogIdGroupKey)) {
            requestHeaders.put("X-Glassbox-Group-Key", catalogIdGroupKey);
        }
        // Send json data
        return httpClient.post(jsonUrl, json, requestHeaders, cookieHeaders, bytesUploaded).isSuccessful();
    }


    public final boolean postBatch(final String url, boolean mainHost, final CookieBuilder cookieHeaders, byte[] json, final String mobileSessionId, final int hitId, String commandGroupKey, int mediaType, DispatchTotals bytesUploaded, String integrationId) {

        cookieHeaders.setIntegrationId(integrationId);
        cookieHeaders.setBatchCookie(mobileSessionId, hitId, mediaType);

        final String batchUrl = urlBuilder.batchUrl(url, sessionInfo.getAppId(), mobileSessionId, sessionInfo.getUrlParameters());
        logger.log('d', "batch url %s main host %b", batchUrl, mainHost);
        // Batch posts carry only the client key header: no correlation id and no group key.
        final Map<String, String> requestHeaders = new HashMap<>(this.requestHeaders);
        requestHeaders.put("X-Glassbox-Client-Key", commandGroupKey);

        // Send batch data
        return httpClient.post(batchUrl, json, requestHeaders, cookieHeaders, bytesUploaded).isSuccessful();
    }


    public final String applicationConfigUrl() {
        String appEndpoints = sessionInfo.getConfigUrl();
        if (appEndpoints == null) {
            appEndpoints = sessionInfo.getToken();
        }
        return urlBuilder.configurationUrl(appEndpoints, sessionInfo.getAppId());
    }


    @Override
    public boolean sendBatchWithUuid(byte[] encryptedMetadata, String mobileSessionId, int hitId, String commandGroupKey, UUID correlationId, DispatchTotals bytesUploaded, String integrationId) {
        return postScreenshot(sessionInfo.getToken(), true, cookieHeaders, encryptedMetadata, mobileSessionId, hitId, commandGroupKey, correlationId, bytesUploaded, integrationId);
    }


    public final boolean postScreenshot(final String url, boolean mainHost, final CookieBuilder cookieHeaders, byte[] json, final String mobileSessionId, final int hitId, String commandGroupKey, UUID correlationId, DispatchTotals bytesUploaded, String integrationId) {
        final String jsonUrl = urlBuilder.screenshotUrl(url, sessionInfo.getAppId(), mobileSessionId, hitId, sessionInfo.getUrlParameters());

        logger.log('d', "screenshot url %s main host: %b", jsonUrl, mainHost);
        cookieHeaders.setIntegrationId(integrationId);
        // Screenshots are always sent as userEvent with type 1, which gives CLSTYPE "s".
        cookieHeaders.setEventCookie(mobileSessionId, hitId, EventType.userEvent, 1);
        final Map<String, String> requestHeaders = new HashMap<>(this.requestHeaders);
        requestHeaders.put("X-Glassbox-Client-Key", commandGroupKey);
        if (correlationId != null) {
            requestHeaders.put("X-Glassbox-Correlation-UUID", correlationId.toString());
        }
        // Send screenshot data
        return httpClient.post(jsonUrl, json, requestHeaders, cookieHeaders, bytesUploaded).isSuccessful();
    }


    @Override
    public boolean requestConfiguration() {
        String configUrl = applicationConfigUrl();
        cookieHeaders.setEventCookie(sessionInfo.getSessionId(), 0, EventType.configuration, 2);
        // This only pings the config URL; no body is read or checked.
        return httpClient.ping(configUrl, cookieHeaders);
    }

    /**
     * put user id into cookie
     */
    public final void putUserIdCookie() {
        // CUID goes into the shared params map, so every later cookie from cookieHeaders carries
        // it; nothing in this class removes it.
        if (sessionInfo.getUserProperties().has("CUID")) {
            try {
                String userId = sessionInfo.getUserProperties().getString("CUID");
                Map<String, String> params = cookieHeaders.params;
                params.put("CUID", userId);
                logger.log('d', "put cookie %s=%s", "CUID", userId);
            } catch (JSONException e) {
                logger.log('e', "failed add user id into cookie", e, new Object[0]);
            }

        }
    }


    /**
     * A class to build cookie for the HTTP command
     */
    public static class CookieBuilder implements HttpClient.RequestOptions {
        public static final String COOKIE_NAME = "_cls_s";

        public static final String EVENT_COOKIE_FORMAT = "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s";

        public static final String EVENT_COOKIE_FORMAT_EXTRA = "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s;%s";

        public static final String BATCH_COOKIE_FORMAT = "CLSAPPID=%s;CLSMOBILESID=%s;_cls_s=%s;CLSTYPE=%s;CLSBATCH=%d;CLSVER=3";

        public static final String BATCH_COOKIE_FORMAT_EXTRA = "CLSAPPID=%s;CLSMOBILESID=%s;_cls_s=%s;CLSTYPE=%s;CLSBATCH=%d;CLSVER=3;%s";

        /**
         * Indexed by type 0 to 3; any other type throws when the cookie is built.
         */
        public static final String[] EVENT_TYPE_NAMES = {"a", "s", "c", "d"};
        public final String sessionId;
        public final Map<String, String> params;
        public final boolean enabled;
        public String cookieValue;
        public String extraCookie;


        /**
         * Params are copied, so later changes never reach the caller's map; null starts empty. The
         * sessionId field receives the app id here and fills CLSAPPID.
         */
        public CookieBuilder(String sessionId, Map<String, String> params, boolean enabled) {
            this.sessionId = sessionId;
            this.params = new HashMap<>(params == null ? Collections.EMPTY_MAP : params);
            this.enabled = enabled;
        }

        @Override
        public boolean shouldStoreCookies() {
            return enabled;
        }

        @Override
        public String value() {
            return cookieValue;
        }

        @Override
        public String getReferrerCookie() {
            return extraCookie;
        }

        /**
         * This sets the referrer cookie, not the sessionId field.
         */
        public final void setSessionId(String sessionId) {
            extraCookie = sessionId;
        }

        public void setBatchCookie(String mobileSessionId, int hitId, int type) {
            if (hasParams()) {
                // hitId fills CLSBATCH. Example: app A, session M, type 0, hit 5 gives
                // "CLSAPPID=A;CLSMOBILESID=M;_cls_s=M;CLSTYPE=a;CLSBATCH=5;CLSVER=3".
                cookieValue = String.format(LocaleUtils.getUsLocale(), BATCH_COOKIE_FORMAT_EXTRA, sessionId, mobileSessionId, mobileSessionId, EVENT_TYPE_NAMES[type], hitId, buildParamString());
            } else {
                // BATCH_COOKIE_FORMAT : "CLSAPPID=%s;CLSMOBILESID=%s;_cls_s=%s;CLSTYPE=%s;CLSBATCH=%d;CLSVER=3";
                cookieValue = String.format(LocaleUtils.getUsLocale(), BATCH_COOKIE_FORMAT, sessionId, mobileSessionId, mobileSessionId, EVENT_TYPE_NAMES[type], hitId);
            }
        }

        public void setEventCookie(String mobileSessionId, int hitId, EventType event, int type) {
            // a clickMap event is sent as userEvent
            event = (event == EventType.clickMap) ? EventType.userEvent : event;

            if (hasParams()) {
                // EVENT_COOKIE_FORMAT_EXTRA = "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s;%s";
                cookieValue = String.format(LocaleUtils.getUsLocale(), EVENT_COOKIE_FORMAT_EXTRA, mobileSessionId, sessionId, mobileSessionId, hitId, event, EVENT_TYPE_NAMES[type], buildParamString());
            } else {
                // EVENT_COOKIE_FORMAT = "_cls_s=%s; CLSAPPID=%s; CLSMOBILESID=%s; CLSHITID=%d; CLSEVENT=%s;CLSTYPE=%s";
                cookieValue = String.format(LocaleUtils.getUsLocale(), EVENT_COOKIE_FORMAT, mobileSessionId, sessionId, mobileSessionId, hitId, event, EVENT_TYPE_NAMES[type]);
            }
        }


        /**
         * Sets or clears the CLSDB cookie parameter.
         *
         * @param indexDb boolean True = set CLSDB=1, False = remove it
         */
        public void setDatabaseFlag(boolean indexDb) {
            if (indexDb) {
                params.put("CLSDB", "1");
            } else if (params.containsKey("CLSDB")) {
                params.remove("CLSDB");
            }
        }

        public void setIntegrationId(String integrationId) {
            if (integrationId != null) {
                params.put("CLSINTEGRID", integrationId);
            } else {
                params.remove("CLSINTEGRID");
            }
        }


        public final boolean hasParams() {
            return !params.isEmpty();
        }

        public final String buildParamString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // An empty or null value writes the bare key. Entries are joined by ';' with no
                // trailing separator, in HashMap order. For example, CLSDB=1 plus X with "" gives
                // "CLSDB=1;X" or "X;CLSDB=1".
                sb.append(TextUtils.isEmpty(param.getValue()) ? param.getKey() : param.getKey() + '=' + param.getValue());
                sb.append(';');
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            return sb.toString();
        }


        public void setUserCookie(String mobileSessionId) {
            if (hasParams()) {
                cookieValue = String.format(LocaleUtils.getUsLocale(), "%s;%s;%s=%s", mobileSessionId, buildParamString(), COOKIE_NAME, mobileSessionId);
            } else {
                cookieValue = String.format("%s;%s=%s", mobileSessionId, COOKIE_NAME, mobileSessionId);
            }
        }

        /**
         * This returns the live map, so edits change later cookies.
         */
        public Map<String, String> getParamMap() {
            return params;
        }
    }
}
