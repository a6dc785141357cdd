/*
 * Turns a finished OkHttp response into a payload event. sendHttpEvent wraps the response in an
 * HttpExchange and asks findRuleForEvent for a capture rule. Only when a rule matches does it
 * build request and response payloads cut to that rule's maximum size, pack them with URL, method,
 * status and latency into an HttpTransaction, and dispatch the result on the EventBus as a PayLoad
 * event. Each payload builder falls back to HttpPayload.empty() on an IOException or
 * NullPointerException, and any other failure drops the event after logging.
 */
package com.soltefen.mobile.network;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public abstract class HttpPayloadEventSender extends HttpEventSender {

    public static final Logger logger = LogFactory.getLogger(HttpPayloadEventSender.class);
    public final EventBus eventSink;

    public HttpPayloadEventSender(EventBus eventSource, ConfigNode properties) {
        super(properties);
        eventSink = eventSource;
    }

    /**
     * The body is read only when its declared length is positive and at most twice maxPayLoadSize;
     * writeTo serializes the whole body, and at most maxPayLoadSize bytes of it are kept. With a
     * max of 4096: a length of 6000 keeps 4096 bytes and is marked truncated, while a length of
     * 9000 keeps no bytes, is not marked truncated, and still reports 9000.
     */
    public HttpPayload buildRequestPayload(Request request, String host, HttpExchange httpEvent, int maxPayLoadSize) {
        HttpPayload requestPayload;
        try {
            long requestContentLength = 0;
            byte[] contentBytes = null;
            boolean isPayloadTruncated = false;
            RequestBody requestBody = request.body();
            requestContentLength = requestBody != null ? requestBody.contentLength() : 0;
            if (requestContentLength > 0 && requestContentLength <= maxPayLoadSize * 2) {
                Buffer requestBodyBuffer = new Buffer();
                requestBody.writeTo(requestBodyBuffer);
                contentBytes = requestBodyBuffer.readByteArray((long) maxPayLoadSize < requestContentLength ?
                        maxPayLoadSize : requestContentLength);
                isPayloadTruncated = requestContentLength > maxPayLoadSize;
            }
            Map<String, List<String>> requestHeaders = httpEvent.getRequestHeaders();
            // The header map is a new map from toHeaderMap, so adding Host here leaves the
            // response untouched. The check uses the exact-case key "Host".
            if (host != null && requestHeaders != null && !requestHeaders.containsKey("Host")) {
                requestHeaders.put("Host", Collections.singletonList(host));
            }
            requestPayload = new HttpPayload(
                    requestHeaders,
                    contentBytes,
                    requestContentLength,
                    isPayloadTruncated,
                    0);
        } catch (IOException | NullPointerException e) {
            requestPayload = HttpPayload.empty();
            logger.log('e', "failed to create requestPayLoadData", e);
        }
        return requestPayload;
    }

    /**
     * source.request(Long.MAX_VALUE) pulls the whole remaining body into the source's buffer
     * without consuming it, and copyTo then copies a prefix, so the body stays readable for the
     * caller. The reported length is the number of buffered bytes, not the Content-Length header.
     * For example, 10000 buffered bytes with a max of 4096 keep 4096 bytes, marked truncated.
     */
    public HttpPayload buildResponsePayload(Response response, HttpExchange httpEvent, int maxPayLoadSize) {
        HttpPayload responsePayload;
        try {
            byte[] contentBytes = null;
            long contentLength = 0;
            boolean isPayloadTruncated = false;
            if (response != null) {
                ResponseBody body = response.body();
                if (body != null && body.source() != null) {
                    BufferedSource source = body.source();
                    source.request(Long.MAX_VALUE);
                    contentLength = body.source().buffer().size();
                    if (contentLength > 0) {
                        Buffer requestBodyBuffer = new Buffer();
                        long valueToRead = (long) maxPayLoadSize < contentLength ? maxPayLoadSize : contentLength;
                        source.buffer().copyTo(requestBodyBuffer, 0, valueToRead);
                        contentBytes = requestBodyBuffer.readByteArray();
                        isPayloadTruncated = contentLength > maxPayLoadSize;
                    }
                }
            }
            responsePayload = new HttpPayload(
                    httpEvent.getResponseHeaders(),
                    contentBytes,
                    contentLength,
                    isPayloadTruncated,
                    0);

        } catch (IOException | NullPointerException e) {
            responsePayload = HttpPayload.empty();
            logger.log('e', "failed to create responsePayLoadData", e);
        }
        return responsePayload;
    }

    public final HttpTransaction buildHttpEvent(HttpExchange httpEvent, HttpPayload requestPayLoadData, HttpPayload responsePayLoadData) throws IOException {
        String url = httpEvent.getUrl().toString();
        String requestMethod = httpEvent.getRequestMethod();
        int responseCode = httpEvent.getResponseCode();
        // Both timestamps are in milliseconds from System.currentTimeMillis when sendHttpEvent is
        // used. For example, a start of 1000 and an end of 1250 give a latency of 250.
        long latency = (httpEvent.getEndTime() - httpEvent.getStartTime());
        long startTime = httpEvent.getStartTime();
        HttpTransaction httpTransactionEvent =  new HttpTransaction(
                url,
                requestMethod,
                responseCode,
                requestPayLoadData,
                responsePayLoadData,
                latency,
                startTime,
                2);
        return httpTransactionEvent;
    }

    public final void sendEvent( HttpTransaction httpTransactionEvent) {
        EventInfo eventInfo = new EventInfo("rawCapture");
        eventInfo.putProperty("rawhttp", httpTransactionEvent);
        eventSink.dispatch(EventBus.EventKind.PayLoad, eventInfo);
    }

    /**
     * The end time is taken first, so latency excludes rule matching and payload building. A
     * non-Response argument fails the cast and is only logged. When a network response exists, its
     * headers as received on the network replace the response's own headers before any rule or
     * payload sees them.
     */
    public void sendHttpEvent(Object response, String host, long startTime) {
        long endTime = System.currentTimeMillis();

        if (response != null) {
            try {
                Response okHttpResponse = (Response) response;
                Response.Builder newResponse = okHttpResponse.newBuilder();
                if (okHttpResponse.networkResponse() != null) {
                    newResponse.headers(okHttpResponse.networkResponse().headers());
                }
                okHttpResponse = newResponse.build();
                HttpExchange httpEvent = new HttpExchange(okHttpResponse, startTime, endTime);
                CapturePolicy rule = findRuleForEvent(httpEvent);
                if (rule != null) {
                    HttpTransaction httpTransactionEvent = buildHttpEvent(httpEvent,
                            buildRequestPayload(okHttpResponse.request(), host, httpEvent, rule.getMaxPayloadSize()),
                            buildResponsePayload(okHttpResponse, httpEvent, rule.getMaxPayloadSize()));

                    sendEvent(httpTransactionEvent);
                }
            } catch (Exception e) {
                logger.log('e', "SendHttpEvent Error", e);
            }
        }
    }
}
