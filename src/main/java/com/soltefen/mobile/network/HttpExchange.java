/*
 * Wraps a finished OkHttp Response and its start and end timestamps so the filtering and payload
 * code can read the exchange through HttpExchangeSource. All request data (URL, method, headers,
 * body length) is reached via response.request(). Header getters build a new map on each call
 * through toHeaderMap. Content-length getters return -1 when there is no body, the length is
 * unknown, or reading it fails.
 */
package com.soltefen.mobile.network;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Response;

public class HttpExchange  implements HttpExchangeSource{

    public final static Logger logger = LogFactory.getLogger(HttpExchange.class);
    public final Response response;
    public final long startTime;
    public final long endTime;

    public HttpExchange(Response response, long startTime, long endTime){
        this.response = response;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public URL getUrl() {
        // Converts OkHttp's HttpUrl of the originating request into a java.net.URL.
        return response.request().url().url();
    }

    /**
     * Builds a new mutable HashMap on each call, one key per header name holding all of its
     * values; a null Headers gives an empty map. Keys keep the case OkHttp stores, and HashMap
     * lookups are case-sensitive, unlike lookups on Headers itself.
     */
    public Map<String, List<String>> toHeaderMap(Headers headers) {
        HashMap<String, List<String>>  headersMap = new HashMap<>();
        if (headers != null) {
            Set<String> headerNames = headers.names();
            for (String headerName : headerNames) {
                List<String> headerValues = headers.values(headerName);
                headersMap.put(headerName, headerValues);
            }
        }
        return headersMap;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getRequestContentLength() {
        // -1 covers three cases: no body, a body whose contentLength reports -1 because its length
        // is unknown, and an IOException, which is logged here.
        try {
            if(response.request().body() == null)
                return -1;

            return response.request().body().contentLength();
        } catch (IOException e) {
            logger.log('e', "request body is empty failed to get contentLength");
        }
        return -1;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return toHeaderMap(response.headers());
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        return toHeaderMap(response.request().headers());
    }

    @Override
    public PayloadCaptureOutputStream getResponseBody() {
        return null;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public String getRequestMethod() {
        return response.request().method();
    }

    @Override
    public int getResponseCode() throws IOException {
        return response.code();
    }

    @Override
    public long getResponseContentLength() {
        // Catches any Exception, not only IOException as the request-side getter does; a null body
        // or an unknown length also yields -1.
        try {
            if(response.body() == null)
                return -1;

            return response.body().contentLength();
        } catch (Exception e) {
            logger.log('e', "reponse body is empty failed to get contentLength");
        }
        return -1;
    }
}
