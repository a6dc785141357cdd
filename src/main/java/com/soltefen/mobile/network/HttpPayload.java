/*
 * Holds one side of an HTTP exchange: headers, raw body bytes, a timestamp, a compression flag and
 * a status code. They are exposed both as public final fields and as getters, but the header map
 * and body array can still be changed in place.
 */
package com.soltefen.mobile.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpPayload {
    public final Map<String, List<String>> headers;
    public final byte[] body;
    public final long timestamp;
    public final boolean compressed;
    public final int statusCode;

    /**
     * Builds the blank payload with an empty mutable header map, a null body and zero or false for
     * the rest, so readers of getBody must still handle null.
     */
    public HttpPayload() {
        headers = new HashMap<>(0);
        body = null;
        timestamp = 0L;
        compressed = false;
        statusCode = 0;
    }

    public static HttpPayload empty() {
        return new HttpPayload();
    }

    /**
     * Stores the given map and array references as they are, without copying, so later changes by
     * the caller show through this payload.
     */
    public HttpPayload(Map<String, List<String>> headers, byte[] body, long timestamp, boolean compressed, int statusCode) {
        this.headers = headers;
        this.body = body;
        this.timestamp = timestamp;
        this.compressed = compressed;
        this.statusCode = statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCompressed() {
        return compressed;
    }
}
