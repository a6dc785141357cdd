/*
 * Sends GET and POST requests through HttpURLConnection and reports status, body, timing and
 * request size. Each request method opens a connection through openConnection, which sets
 * timeouts, user agent, challenge and cookie headers and then applies the SSL adapter. The method
 * then adds its own headers, sends any body, reads the status and, except in ping, a size-capped
 * body and the Set-Cookie values, and disconnects in finally. Most failures are logged and
 * reported through the returned status or boolean rather than thrown, while certificate errors are
 * rethrown by handleSslError. The challengeKey field is state kept across POSTs on the same
 * instance.
 */
package com.soltefen.mobile.network2;

import android.util.Pair;

import com.soltefen.mobile.errors.GlassboxRuntimeException;
import com.soltefen.mobile.dispatch.DispatchTotals;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

public class HttpClientImpl implements HttpClient {

    /**
     * 1 * 1024 * 1024 = 1,048,576; readBody counts characters, not bytes, against this limit.
     */
    public static final int DEFAULT_MAX_PAYLOAD_SIZE = 1 * 1024 * 1024;
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String COOKIE_HEADER = "Cookie";
    public static final String SET_COOKIE_HEADER = "Set-Cookie";
    public static final Logger LOG = LogFactory.getLogger(HttpClientImpl.class);

    public final SSLTrustAdapter sslAdapter;
    public final ClientConfig config;
    public final UrlFactory urlFactory;
    public final CookieStore cookieStore;
    public final int maxPayloadSize;
    /**
     * Stays null until a POST finds the config returning a non-null key; after that every later
     * POST on this client reuses it without asking the source again.
     */
    public String challengeKey;

    public HttpClientImpl(SSLTrustAdapter sslAdapter, ClientConfig config, CookieStore cookieStore, UrlFactory urlFactory) {
        this(sslAdapter, config, cookieStore, urlFactory, DEFAULT_MAX_PAYLOAD_SIZE);
    }

    public HttpClientImpl(SSLTrustAdapter sslAdapter, ClientConfig config, CookieStore cookieStore, UrlFactory urlFactory, int maxPayloadSize) {
        this.sslAdapter = sslAdapter;
        this.config = config;
        this.urlFactory = urlFactory;
        this.cookieStore = cookieStore;
        this.maxPayloadSize = maxPayloadSize;
    }

    /**
     * True when the pair is non-null and either element is a non-null successful response, e.g.
     * (null, a 200 response) gives true.
     */
    public static boolean isAnySuccessful(final Pair<HttpResponse, HttpResponse> responses) {
        return null != responses &&
                (isSuccessfulResponse(responses.first) || isSuccessfulResponse(responses.second));
    }

    public static boolean isSuccessfulResponse(final HttpResponse response) {
        return null != response && response.isSuccessful();
    }

    /**
     * Writes the text with the platform default charset and flushes it, then reads the status
     * code, which completes the request. The writer is closed afterwards, and a failure to close
     * is only logged, so the status is still returned.
     */
    public final int writeString(String json, HttpURLConnection conn) throws IOException {
        int responseCode;
        OutputStreamWriter osw = null;
        try {
            osw = new OutputStreamWriter(conn.getOutputStream());
            osw.write(json);
            osw.flush();
            responseCode = conn.getResponseCode();
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
                LOG.log('d', "Failed closing OutputStreamWriter object", e);
            }
        }
        return responseCode;
    }

    /**
     * Same sequence as writeString for raw bytes: write, read the status code, then close, logging
     * rather than throwing when closing fails.
     */
    public final int writeBytes(byte[] bytes, HttpURLConnection conn) throws IOException {
        int responseCode;
        DataOutputStream dos = null;
        try {
            dos = new DataOutputStream(conn.getOutputStream());
            dos.write(bytes);
            responseCode = conn.getResponseCode();
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException e) {
                LOG.log('d', "Failed closing DataOutPutStream object", e);
            }
        }
        return responseCode;
    }

    @Override
    public HttpResponse get(final String url, final RequestOptions options, final Map<String, String> headers) {
        String responseBody = null;
        HttpURLConnection connection = null;
        int responseCode = -1;
        long timeSpent = 0;
        try {
            connection = openConnection(url, METHOD_GET, false, false, options.value()); // no challenge key for a GET
            if (connection == null) throw new IOException("Could not open connection");
            // Caller headers go first so that applyReferrer, run next, overrides any
            // X-Referrer-Cookie entry in the map; post applies the two in the opposite order.
            applyHeaders(connection, headers);
            applyReferrer(connection, options);
            final long t1 = System.currentTimeMillis();
            // The status is read before the body. For a status of 400 or above, getInputStream
            // throws an IOException, and the catch below replaces the body with a fixed message
            // while keeping this status, e.g. 404 with body "Network is unreachable".
            responseCode = connection.getResponseCode();
            timeSpent = System.currentTimeMillis() - t1;
            // A body longer than maxPayloadSize raises SecurityException, which is not an
            // IOException, so it leaves this method uncaught once the finally block has
            // disconnected.
            responseBody = readBody(connection.getInputStream());
            // Cookies are always persisted here, but only after the body was read in full, so an
            // error status stores none.
            storeCookies(connection, true);
            LOG.log('d', "HTTP response = %d; HTTP message = %s , duartion = %s", responseCode, responseBody, timeSpent);
        } catch (SSLException sslException) {
            responseBody = null;
            // Certificate failures leave this method as GlassboxRuntimeException; other SSL errors
            // return a null body with the status read so far, normally -1.
            handleSslError(sslException);
        } catch (IOException e) {
            LOG.log('e', "Exception when trying to GET URL connection for URL %s", e, url);
            responseBody = "Network is unreachable";
        } finally {
            disconnect(connection);
        }
        // The size is reported as 0 because a GET sends no request body.
        return new SimpleHttpResponse(responseCode, responseBody, timeSpent, 0);
    }


    @Override
    public HttpResponse post(final String url, final Object pkg, final Map<String, String> headers, final RequestOptions options, final DispatchTotals totals) {
        String responseBody = null;
        long contentLength = 0;
        int responseCode = -1;
        long timeSpent = 0;
        HttpURLConnection connection = null;
        try {
            // Keep-alive and the challenge header are requested for POSTs only.
            connection = openConnection(url, METHOD_POST, true, true, options.value()); // attach challenge key for a POST
            applyReferrer(connection, options);
            applyHeaders(connection, headers);
            final long t1 = System.currentTimeMillis();
            // A String body is written as text and measured in characters. Any other payload is
            // cast to byte[], so another type throws ClassCastException, which the generic catch
            // logs, leaving status -1 and size 0.
            if (pkg instanceof String) {
                responseCode = writeString((String) pkg, connection);
                contentLength = ((String)pkg).length();
            } else {
                responseCode = writeBytes((byte[]) pkg, connection);
                contentLength = ((byte[])pkg).length;
            }
            // timeSpent covers writing the body and waiting for the status, not reading the
            // response body.
            timeSpent = System.currentTimeMillis() - t1;
            // Cookies are stored before the body is read, so they are kept even when
            // getInputStream throws for an error status; persistence follows the request options.
            storeCookies(connection, options.shouldStoreCookies());
            responseBody = readBody(connection.getInputStream());
            LOG.log('d', "HTTP response = %d; package data %s; time %d", responseCode, pkg, timeSpent);
        } catch (SSLException sslException) {
            handleSslError(sslException);
        } catch (Exception e) {
            // Every other failure, including the SecurityException from an oversized body, is
            // logged, and the status and size set before it are kept.
            LOG.log('e', "Exception when trying to POST data to URL %s", e, url);
        } finally {
            disconnect(connection);
        }
        // Totals are updated even after a failure, e.g. a write that failed adds 0 ms and 0 bytes.
        if(null != totals) {
            totals.addDuration(timeSpent);
            totals.addSize(contentLength);
        }
        return new SimpleHttpResponse(responseCode, responseBody, timeSpent, contentLength);
    }

    /**
     * Reads one character at a time and stops after at most maxPayloadSize + 1 characters;
     * reaching that extra character throws SecurityException. With the default limit, a body of
     * 1,048,576 characters is returned and one of 1,048,577 throws. The stream is closed in every
     * case.
     */
    public final String readBody(InputStream inputStream) throws IOException {
        BufferedReader inStream = null;
        try {
            inStream = new BufferedReader(new InputStreamReader(inputStream));
            int c;
            int count = 0;
            StringBuilder stringBuilder = new StringBuilder();
            while (count <= maxPayloadSize && (c = inStream.read()) != -1) {
                stringBuilder.append((char) c);
                count++;
            }
            if (count > maxPayloadSize) {
                throw new SecurityException("Response payload exceed sdk thresholds");
            }
            return stringBuilder.toString();
        } finally {
            if (inStream != null) inStream.close();
        }
    }


    /**
     * Configures a connection without connecting it, and returns null when parsing or opening the
     * URL throws IOException. A non-null cookie argument becomes the Cookie header, and the log
     * line never prints its value.
     */
    public final HttpURLConnection openConnection(final String url, final String httpMethod, final boolean isKeepAlive, final boolean isChallenge, final String cookie) {
        URL urlImpl = null;
        HttpURLConnection connection = null;
        LOG.log('d', "Cookie %s", null != cookie ? "<redacted>" : null);
        try {
            urlImpl = urlFactory.toUrl(url);
            connection = (HttpURLConnection)urlImpl.openConnection();
            // The one configured timeout is used for both connecting and reading.
            connection.setConnectTimeout(config.getTimeout());
            connection.setReadTimeout(config.getTimeout());
            connection.setRequestProperty("User-Agent", config.getUserAgent());
            if (isKeepAlive) {
                connection.setRequestProperty("Connection", "Keep-Alive");
            }
            if (isChallenge) {
                // A null key from the config leaves the field null, so the next POST asks again.
                if (challengeKey == null) {
                    challengeKey = config.getChallengeKey();
                }
                if (challengeKey != null) {
                    if(LOG.isDebugEnabled()) LOG.log('i', "using challenge key %s", "<redacted>");
                    connection.setRequestProperty(CHALLENGE_HEADER, challengeKey);
                }
            }
            // Only POST changes the method; any other value leaves the default GET.
            if (METHOD_POST.equals(httpMethod)) {
                connection.setRequestMethod(METHOD_POST);
                connection.setDoOutput(true);
            }
            if (null != cookie) {
                connection.setRequestProperty(COOKIE_HEADER, cookie);
            }
            // addRequestProperty keeps both values, so the request carries two Cache-Control
            // entries.
            connection.addRequestProperty("Cache-Control", "no-cache");
            connection.addRequestProperty("Cache-Control", "max-age=0");
            // Trust settings are applied last, on the otherwise finished connection, before any
            // call opens the socket.
            sslAdapter.adapt(connection);
        } catch (IOException e) {
            LOG.log('e', "Exception when trying to obtain URL connection for URL %s", e, url);
        }
        return connection;
    }

    public final void disconnect(HttpURLConnection conn) {
        if (conn != null)
            conn.disconnect();
    }

    /**
     * The header is added only when options are non-null and the cookie is non-empty; an empty
     * string adds nothing.
     */
    public final void applyReferrer(HttpURLConnection connection, RequestOptions options) {
        String referrer = null != options ? options.getReferrerCookie() : null;
        if (null != referrer && referrer.length() > 0) {
            connection.setRequestProperty(REFERRER_COOKIE_HEADER, options.getReferrerCookie());
        }
    }

    /**
     * Copies caller headers, replacing earlier values of the same name, but skips an entry named
     * exactly Cookie (case-sensitive) so the cookie set by openConnection stays.
     */
    public final void applyHeaders(HttpURLConnection conn, Map<String, String> headers) {
        if (null != headers && headers.size() > 0) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String header = entry.getKey();
                // skip custom Cookies handling here
                if (COOKIE_HEADER.equals(header)) continue;
                String value = entry.getValue();
                conn.setRequestProperty(header, value);
            }
        }
    }

    /**
     * Flattens every name=value segment of the Set-Cookie values into one map, attributes
     * included. For example, "sid=abc; Path=/; HttpOnly" yields sid=abc, Path=/ and HttpOnly with
     * an empty value. A later cookie with the same name overwrites an earlier one.
     */
    public final void storeCookies(HttpURLConnection conn, boolean persist) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        if (headerFields == null) {
            LOG.log('d', "Response headers are null, can't process");
            return;
        }
        List<String> cookies = null;
        // If several header keys match regardless of case, the last one iterated wins.
        for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
            if (SET_COOKIE_HEADER.equalsIgnoreCase(header.getKey())) { // header names are case-insensitive
                cookies = header.getValue();
            }
        }
        // extract cookies and hand them to the cookie store
        if (cookies != null && !cookies.isEmpty()) {
            HashMap<String, String> setCookieMap = new HashMap<>();
            for (String cookie : cookies) {
                String[] cookieKeyValuePairs = cookie.split(";");
                for (String cookieKeyValuePair : cookieKeyValuePairs) {
                    // A limit of 2 keeps any '=' inside the value, e.g. "tok=a=b" gives name tok
                    // and value "a=b".
                    String[] cookieStringKeyValuePair = cookieKeyValuePair.split("=", 2);
                    if (cookieStringKeyValuePair.length == 2) {
                        String k = cookieStringKeyValuePair[0].trim();
                        String v = cookieStringKeyValuePair[1].trim();
                        if (!k.isEmpty()) {
                            setCookieMap.put(k, v);
                        }
                    } else if (cookieStringKeyValuePair.length == 1) {
                        String k = cookieStringKeyValuePair[0].trim();
                        if (!k.isEmpty()) {
                            setCookieMap.put(k, "");
                        }
                    }
                }
            }
            // The store is called only when at least one non-empty name was parsed.
            if (!setCookieMap.isEmpty()) {
                cookieStore.saveCookies(setCookieMap, persist);
            }
        } else {
            LOG.log('d', "No cookie header set by reporting server");
        }
    }

    /**
     * A CertificateException cause is rethrown as GlassboxRuntimeException carrying only its
     * message, so callers see certificate failures as an unchecked exception; any other SSL error
     * is logged and swallowed.
     */
    public final void handleSslError(SSLException sslException) {
        if (sslException.getCause() instanceof CertificateException) {
            throw new GlassboxRuntimeException(sslException.getCause().getMessage());
        } else {
            LOG.log('e', "Security exception when trying to open URL connection", sslException);
        }
    }

    /**
     * True only for status 200. SSLException is an IOException, so here every network failure,
     * certificate errors included, simply returns false.
     */
    @Override
    public boolean ping(String url, RequestOptions options) {
        boolean successful = false;
        HttpURLConnection connection = null;
        int responseCode = -1;
        try {
            connection = openConnection(url, METHOD_GET, false, false, options.value()); // no challenge key for GET
            if (connection == null) throw new IOException("Could not open connection");
            responseCode = connection.getResponseCode();
            successful = HttpURLConnection.HTTP_OK == responseCode;
        } catch (IOException e) {
            LOG.log('e', "Exception when trying to obtain URL connection for URL %s", e, url);
        } finally {
            disconnect(connection);
        }
        return successful;
    }

    @Override
    public boolean postJson(String url, String json, RequestOptions options) {
        int responseCode = -1;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, METHOD_POST, true, true, options.value()); // attach challenge key for POST
            applyReferrer(connection, options);
            // Set before writing, because request properties cannot be changed once the connection
            // is open.
            connection.setRequestProperty("Content-Type", HttpClient.JSON_TYPE);
            responseCode = writeString(json, connection);
            storeCookies(connection, options.shouldStoreCookies());
            // The body is read and discarded. An error status makes getInputStream throw, and the
            // generic catch logs it while keeping the status returned by writeString.
            readBody(connection.getInputStream());
            LOG.log('d', "HTTP response = %d", responseCode);
        } catch (SSLException sslException) {
            handleSslError(sslException);
        } catch (Exception e) {
            LOG.log('e', "Exception when trying to POST URL connection for url %s", e, url);
        } finally {
            disconnect(connection);
        }
        // Same rule as SimpleHttpResponse.isSuccessful: 200 or any status from 500 up gives true,
        // so 503 is true, while 404 or a failure before any status (-1) is false.
        return HttpURLConnection.HTTP_OK == responseCode || responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Supplied through the constructor and used by openConnection to turn each request's URL
     * string into a URL.
     */
    public interface UrlFactory {
        URL toUrl(String url) throws MalformedURLException;
    }

}
