/*
 * Holds the status, body, duration and request size of one HTTP exchange; the one-argument
 * constructor leaves the body null and both numbers 0.
 */
package com.soltefen.mobile.network2;

public class SimpleHttpResponse implements HttpClient.HttpResponse {

    public int statusCode;
    public String body;
    public long duration;
    public long contentSize;

    public SimpleHttpResponse(int statusCode) {
        this(statusCode, null, 0L, 0L);
    }

    public SimpleHttpResponse(int statusCode, String body, long duration, long contentSize) {
        this.statusCode = statusCode;
        this.body = body;
        this.duration = duration;
        this.contentSize = contentSize;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean isSuccessful() {
        // Counts 200 and any status of 500 or above as successful, e.g. 503 is true while 404 and
        // -1 are false.
        return HttpClient.HttpResponse.OK == statusCode || statusCode >= HttpClient.HttpResponse.SERVER_ERROR;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public long size() {
        return contentSize;
    }

    @Override
    public String getBody() {
        return body;
    }
}
