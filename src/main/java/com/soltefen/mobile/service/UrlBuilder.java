package com.soltefen.mobile.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the collector server's URLs under a report (or configuration) base URL:
 * <pre>
 * key configuration  GET  &lt;base&gt;/mobile/key/&lt;appId&gt;
 * configuration      GET  &lt;base&gt;/mobile/config/&lt;appId&gt;
 * event              POST &lt;base&gt;/mobile/event/&lt;appId&gt;/&lt;sessionId&gt;/&lt;hitId&gt;[?params]
 * screenshot         POST &lt;base&gt;/mobile/screenshot/&lt;appId&gt;/&lt;sessionId&gt;/&lt;hitId&gt;[?params]
 * batch              POST &lt;base&gt;/mobile/batch/&lt;appId&gt;/&lt;sessionId&gt;[?params]
 * </pre>
 */
public class UrlBuilder {

    public static final String MOBILE_PATH = "mobile";

    public String keyConfigurationUrl(String baseUrl, String appId) {
        return build(baseUrl, "key", null, appId);
    }

    public String configurationUrl(String baseUrl, String appId) {
        return build(baseUrl, "config", null, appId);
    }

    public String eventUrl(String baseUrl, String appId, String sessionId, int hitId, Map<String, String> params) {
        return build(baseUrl, "event", params, appId, sessionId, String.valueOf(hitId));
    }

    public String screenshotUrl(String baseUrl, String appId, String sessionId, int hitId, Map<String, String> params) {
        return build(baseUrl, "screenshot", params, appId, sessionId, String.valueOf(hitId));
    }

    public String batchUrl(String baseUrl, String appId, String sessionId, Map<String, String> params) {
        return build(baseUrl, "batch", params, appId, sessionId);
    }

    public final String build(String baseUrl, String kind, Map<String, String> params, String... segments) {
        StringBuilder url = new StringBuilder(baseUrl);
        while (url.length() > 0 && url.charAt(url.length() - 1) == '/') {
            url.setLength(url.length() - 1);
        }
        url.append('/').append(MOBILE_PATH).append('/').append(kind);
        for (String segment : segments) {
            url.append('/').append(encode(segment));
        }
        if (params != null && !params.isEmpty()) {
            char separator = '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                separator = '&';
            }
        }
        return url.toString();
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
