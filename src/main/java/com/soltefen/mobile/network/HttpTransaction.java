/*
 * Records one finished HTTP call: its URL, method, response code, request and response payloads,
 * timing, and which client stack produced it. Every field is fixed at construction and read
 * through public fields or getters.
 */
package com.soltefen.mobile.network;

public class HttpTransaction {

    public final String url;
    public final String method;
    public final int responseCode;
    public final HttpPayload request;
    public final HttpPayload response;
    public final long duration;
    public final long startTime;
    public final int type;

    public final static int TYPE_JAVA_NET = 1;

    public final static int TYPE_OKHTTP = 2;

    /**
     * The other fields are assigned first, but any type other than TYPE_JAVA_NET (1) or
     * TYPE_OKHTTP (2) still throws IllegalArgumentException, so no instance with another type is
     * ever returned; for example, type 3 fails here.
     */
    public HttpTransaction(String url,
                           String method,
                           int responseCode,
                           HttpPayload request,
                           HttpPayload response,
                           long duration,
                           long startTime,
                           int type) {
        this.url = url;
        this.method = method;
        this.responseCode = responseCode;
        this.request = request;
        this.response = response;
        this.duration = duration;
        this.startTime = startTime;
        if (type != TYPE_JAVA_NET && type != TYPE_OKHTTP) {
            throw new IllegalArgumentException("Supporting only javanet and okhttp");
        }
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public String getMethod() {
        return method;
    }

    public HttpPayload getRequest() {
        return request;
    }

    public HttpPayload getResponse() {
        return response;
    }

    public int getType() {
        return type;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Leaves out responseCode and type; the two payloads print through toString, which HttpPayload
     * does not override, so they show as plain object identities.
     */
    @Override
    public String toString() {
        return String.format("[url=%s; method=%s; request=%s; response=%s; duration=%d; startTime=%d]",
                url, method, request, response, duration, startTime);
    }
}
