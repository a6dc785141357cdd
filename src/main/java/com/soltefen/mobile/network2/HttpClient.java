package com.soltefen.mobile.network2;

import com.soltefen.mobile.dispatch.DispatchTotals;

import java.util.Map;

/**
 * Header names and content types shared by the implementations.
 */
public interface HttpClient {

        String REFERRER_COOKIE_HEADER = "X-Referrer-Cookie";
        String CHALLENGE_HEADER = "X-Glassbox-Challenge";
        String CLIENT_KEY_HEADER = "X-Glassbox-Client-Key";
        String GROUP_KEY_HEADER = "X-Glassbox-Group-Key";
        String CORRELATION_UUID_HEADER = "X-Glassbox-Correlation-UUID";
        String IMAGE_JPEG_TYPE = "image/jpeg";
        String OCTET_STREAM_TYPE = "application/octet-stream";
        String JSON_TYPE = "application/json;charset=utf-8";



    interface HttpResponse {
        int OK = 200;
        int BAD_REQUEST = 400;
        int NOT_FOUND = 404;
        int SERVER_ERROR = 500;
        /**
         * Matches the -1 that HttpURLConnection.getResponseCode returns for an invalid HTTP
         * response, and the starting status HttpClientImpl keeps when nothing was read.
         */
        int NO_RESPONSE = -1; // For HttpURLConnection

        /**
         * the size of the data transferred during the request
         * @return the size in bytes of the data transferred.
         */
        long size();

        /**
         * the duration of the request
         * @return the duration in ms of the request.
         */
        long getDuration();
        /**
         * SimpleHttpResponse counts 200 and every status of 500 or above as successful.
         */
        boolean isSuccessful();
        int getStatusCode();
        String getBody();
    }

    interface RequestOptions{
        /**
         * provides the referrer cookie
         * @return referrer cookie if known
         */
        String getReferrerCookie();
        boolean shouldStoreCookies();
        /**
         * HttpClientImpl sends this as the Cookie header; null sends none.
         */
        String value();
    }


    HttpResponse get(String url, RequestOptions options, Map<String, String> headers);
    HttpResponse post(String url, Object pkg, Map<String, String> headers, RequestOptions options, DispatchTotals totals);

    /**
     * pings the given url
     * @param url to ping
     * @return true if ping was successful.
     */
    boolean ping(String url, RequestOptions options);
    /**
     * In HttpClientImpl this is true on 200 or any status from 500 up.
     */
    boolean postJson(String url, String json, RequestOptions options);

}
