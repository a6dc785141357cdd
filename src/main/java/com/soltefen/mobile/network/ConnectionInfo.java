package com.soltefen.mobile.network;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * What a wrapped java.net connection ({@link HttpConnectionWrapper}, {@link HttpsConnectionWrapper}) tells
 * {@link ConnectionTracker} without side effects on the connection.
 */
public interface ConnectionInfo {

    URL getRequestUrl();

    String getRequestMethod();

    /** The response code of the inner connection, without marking or scheduling anything. */
    int fetchResponseCode() throws IOException;

    /** When the app first used the connection (ms), 0 before. */
    long getInterceptTime();

    /** When the response was complete (ms). */
    long getEventTime();

    Map<String, List<String>> getRequestHeaders();

    Map<String, List<String>> getResponseHeaders();

    long getRequestContentLength();

    long getResponseContentLength();

    /** The captured request body stream, null when the app wrote none. */
    PayloadCaptureOutputStream getTransaction();
}
