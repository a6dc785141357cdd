package com.soltefen.mobile.network;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One finished HTTP exchange as {@link HttpFilterConfig} matches it against the capture rules.
 */
public interface HttpExchangeSource {

    URL getUrl();

    String getRequestMethod();

    int getResponseCode() throws IOException;

    long getStartTime();

    long getEndTime();

    Map<String, List<String>> getRequestHeaders();

    Map<String, List<String>> getResponseHeaders();

    long getRequestContentLength();

    long getResponseContentLength();

    /** The captured body stream of the exchange, null when none was captured. */
    PayloadCaptureOutputStream getResponseBody();
}
