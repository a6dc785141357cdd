/*
 * Wraps an existing HttpURLConnection and forwards its calls to it, recording when the request is
 * first touched and reporting the exchange to a ConnectionTracker at most once. Connecting,
 * writing a body or requesting a body stream stamps interceptTime. Calls that read response
 * metadata also stamp interceptTime, then ask the tracker to schedule a completion task. The
 * request body goes through a tracker-wrapped output stream, and when a capture policy applies the
 * response body comes back through a tracker-wrapped input stream. A report can come from
 * onPayload or onResponseCode, and the atomic reported flag lets only the first one reach the
 * tracker. Headers set through the request-property methods are mirrored into a local map that the
 * tracker can read.
 */
package com.soltefen.mobile.network;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends HttpURLConnection only so it can stand in for a real connection; the overridden methods
 * read and write the wrapped connection, not the state inherited from the superclass.
 */
public class HttpConnectionWrapper extends HttpURLConnection implements PayloadListener, ConnectionInfo {

    public static final Logger logger = LogFactory.getLogger(HttpConnectionWrapper.class);

    /**
     * The real connection that does the network work; equality, hashing and toString also follow
     * it.
     */
    public final HttpURLConnection connection;
    public final ConnectionTracker tracker;
    /**
     * Handed to the tracker when the request body stream is wrapped; taken from the constructor's
     * cacheSize.
     */
    public final int bufferSize;
    /**
     * Request-body capture stream, set by getOutputStream or setTransaction; stays null if the
     * caller never asked for an output stream.
     */
    public PayloadCaptureOutputStream transaction;
    /**
     * Milliseconds when network activity was first seen through this wrapper; 0 means not yet, and
     * markIntercepted relies on that.
     */
    public long interceptTime;
    /**
     * Milliseconds of the last scheduled completion or payload arrival.
     */
    public long eventTime;
    /**
     * Keeps scheduleCompletion from asking the tracker more than once per wrapper.
     */
    public boolean completionScheduled;
    /**
     * Set when the body or error stream is requested; from then on onResponseCode does not report.
     */
    public boolean inputStreamCalled;
    /**
     * Mirror of request headers set through this wrapper, with keys stored exactly as given, so
     * "Accept" and "accept" are separate entries.
     */
    public final Map<String, List<String>> requestHeaders;
    /**
     * Guards reportRequestBody so the tracker gets at most one report, even if onPayload and
     * onResponseCode arrive on different threads.
     */
    public AtomicBoolean reported = new AtomicBoolean();

    public HttpConnectionWrapper(URL url,
                          HttpURLConnection connection,
                          ConnectionTracker tracker,
                          int cacheSize) {
        super(url);
        // Fails at construction, since every delegated method would otherwise fail later on a null
        // field.
        if (connection == null) {
            throw new NullPointerException("Internal url-connection must be provided!");
        }
        this.connection = connection;
        this.tracker = tracker;
        bufferSize = cacheSize;
        requestHeaders = new HashMap<>();

        // Seeds Host from the URL so the mirrored headers name the target host even though the
        // caller never sets it.
        String host = url.getHost();
        if (host != null){
            requestHeaders.put("Host", Arrays.asList(host));
        }
    }

    @Override
    public URL getRequestUrl() {
        return connection.getURL();
    }

    @Override
    public void onResponseCode(int code) throws IOException {
        if (!inputStreamCalled) {
            reportRequestBody(null, 0, false, code);
        } else {
            logger.log('d', "Not reporting request for URL %s since getInputStreamCalled was called and will be reported later", getRequestUrl());
        }
    }

    public void setTransaction(PayloadCaptureOutputStream transaction) {
        this.transaction = transaction;
    }

    @Override
    public void onPayload(byte[] body, long length, boolean isTextual) throws IOException {
        eventTime = System.currentTimeMillis();
        reportRequestBody(body, length, isTextual, 0);
    }

    /**
     * compareAndSet flips reported from false to true atomically, so only the first caller reaches
     * the tracker; for example onPayload followed by onResponseCode(200) gives one report, and the
     * second call only logs.
     */
    public final void reportRequestBody(byte[] body, long length, boolean isTextual, int code)
            throws IOException {
        if (reported.compareAndSet(false, true)) {
            tracker.reportRequest(this, body, length, isTextual, code);
            logger.log('i', "Reporting HTTP request for URL %s", getRequestUrl());
        } else {
            logger.log('d', "HTTP request for URL %s is ignored since it is already reported", getRequestUrl());
        }
    }

    /**
     * Synchronize new request property with the internal map of request headers
     */
    @Override
    public void addRequestProperty(String field, String newValue) {
        // Applies the header to the real connection, then appends to the mirror;
        // setRequestProperty("Accept", "a") then addRequestProperty("Accept", "b") leaves ["a",
        // "b"].
        connection.addRequestProperty(field, newValue);
        HttpHeaderUtils.appendHeader(requestHeaders, field, newValue);
    }

    @Override
    public long getInterceptTime() {
        return interceptTime;
    }

    @Override
    public long getRequestContentLength() {
        // Reads the Content-Length the caller set as a request property, not a count of bytes
        // written; parsing and the result for a missing value are up to parseLongOrDefault.
        return ObjectUtils.parseLongOrDefault(connection.getRequestProperty("Content-Length"));
    }

    @Override
    public void connect() throws IOException {
        // Stamps the intercept time before connecting, so the time includes connection setup.
        markIntercepted();
        connection.connect();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Copies only the top-level map, so callers can't change the connection's header map,
        // though the value lists are shared; this path neither stamps nor schedules.
        return new HashMap<>(connection.getHeaderFields());
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public Map<String, List<String>> getRequestHeaders() {
        // Returns the live mirror, not a copy.
        return requestHeaders;
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates the comparison of obj to the inner connection.
        return connection.equals(obj);
    }

    @Override
    public PayloadCaptureOutputStream getTransaction() {
        return transaction;
    }

    @Override
    public long getEventTime() {
        return eventTime;
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        // Pattern shared by the response readers: stamp the intercept time, delegate, then
        // schedule completion only after the delegate returns, so a call that throws schedules
        // nothing.
        markIntercepted();
        Object content = connection.getContent();
        scheduleCompletion();
        return content;
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        markIntercepted();
        Object content = connection.getContent(types);
        scheduleCompletion();
        return content;
    }

    @Override
    public String getContentEncoding() {
        markIntercepted();
        String contentEncoding = connection.getContentEncoding();
        scheduleCompletion();
        return contentEncoding;
    }

    @Override
    public int getContentLength() {
        markIntercepted();
        int contentLength = connection.getContentLength();
        scheduleCompletion();
        return contentLength;
    }

    @Override
    public long getContentLengthLong() {
        markIntercepted();
        long contentLengthLong = connection.getContentLengthLong();
        scheduleCompletion();
        return contentLengthLong;
    }

    @Override
    public String getContentType() {
        markIntercepted();
        String contentType = connection.getContentType();
        scheduleCompletion();
        return contentType;
    }

    @Override
    public long getDate() {
        markIntercepted();
        long date = connection.getDate();
        scheduleCompletion();
        return date;
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        // Set before anything can fail, so onResponseCode stops reporting even if wrapping fails
        // below.
        inputStreamCalled = true;
        try {
            // A null policy means the response is not captured, and an already reported request is
            // not wrapped again.
            CapturePolicy capturePolicy = tracker.getCapturePolicy((ConnectionInfo) this);
            if (capturePolicy != null && !reported.get()) {
                markIntercepted();
                return tracker.wrapInputStream(connection.getErrorStream(), this,
                        capturePolicy.getCaptureLimit());
            }
        } catch (IOException ioe) {
            // An IOException from the tracker is logged, and the raw error stream below is
            // returned.
            logger.log('e', "getErrorStream getStatusCode error: " + ioe.getMessage(), ioe);
        }
        // Reached when there is no policy, the request is already reported, or the tracker threw.
        return connection.getErrorStream();
    }

    @Override
    public long getExpiration() {
        markIntercepted();
        long expiration = connection.getExpiration();
        scheduleCompletion();
        return expiration;
    }

    @Override
    public String getHeaderField(int n) {
        markIntercepted();
        String headerField = connection.getHeaderField(n);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public String getHeaderField(String name) {
        markIntercepted();
        String headerField = connection.getHeaderField(name);
        scheduleCompletion();
        return headerField;
    }

    @Override
    public long getHeaderFieldDate(String name, long Default) {
        markIntercepted();
        long headerFieldDate = connection.getHeaderFieldDate(name, Default);
        scheduleCompletion();
        return headerFieldDate;
    }

    @Override
    public int getHeaderFieldInt(String name, int Default) {
        markIntercepted();
        int headerFieldInt = connection.getHeaderFieldInt(name, Default);
        scheduleCompletion();
        return headerFieldInt;
    }

    @Override
    public String getHeaderFieldKey(int n) {
        markIntercepted();
        String headerFieldKey = connection.getHeaderFieldKey(n);
        scheduleCompletion();
        return headerFieldKey;
    }

    @Override
    public long getHeaderFieldLong(String name, long Default) {
        markIntercepted();
        long headerFieldLong = connection.getHeaderFieldLong(name, Default);
        scheduleCompletion();
        return headerFieldLong;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        markIntercepted();
        // Unlike getResponseHeaders, this returns the connection's own map without copying.
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        scheduleCompletion();
        return headerFields;
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        inputStreamCalled = true;
        // Same capture check as getErrorStream, but here an IOException propagates to the caller.
        CapturePolicy capturePolicy = tracker.getCapturePolicy((ConnectionInfo) this);
        if (capturePolicy != null && !reported.get()) {
            markIntercepted();
            // The tracker receives this wrapper and the policy's capture limit along with the raw
            // stream.
            return tracker.wrapInputStream(connection.getInputStream(), this, capturePolicy.getCaptureLimit());
        } else {
            logger.log('d', "filtering out %s", getRequestUrl().toString());
            // No intercept time is stamped on this path.
            return connection.getInputStream();
        }
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public long getLastModified() {
        markIntercepted();
        long lastModified = connection.getLastModified();
        scheduleCompletion();
        return lastModified;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        markIntercepted();
        // Stored as transaction so the captured request body stays reachable through
        // getTransaction.
        return transaction = tracker.wrapOutputStream(connection.getOutputStream(), bufferSize);
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return connection.getRequestProperty(field);
    }

    @Override
    public int getResponseCode() throws IOException {
        markIntercepted();
        int responseCode = connection.getResponseCode();
        scheduleCompletion();
        return responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
        markIntercepted();
        String responseMessage = connection.getResponseMessage();
        scheduleCompletion();
        return responseMessage;
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public int fetchResponseCode() throws IOException {
        // Reads the status without stamping the intercept time or scheduling completion, so
        // reading it leaves the timing state unchanged.
        return connection.getResponseCode();
    }

    @Override
    public int hashCode() {
        // Hashing follows the inner connection, consistent with equals.
        return connection.hashCode();
    }

    /**
     * gets the response content length using connection.getHeaderField("Content-Length");
     * <p/>
     * Note : unlike {@link #getContentLength()}, this method
     * doesn't mark as {@link #markIntercepted()} and doesn't {@link #scheduleCompletion()}.
     *
     * @return the content Length of the response
     */
    @Override
    public long getResponseContentLength() {
        return ObjectUtils.parseLongOrDefault(connection.getHeaderField("Content-Length"));
    }

    public final void scheduleCompletion() {
        // Repeated metadata reads such as getResponseCode then getContentType schedule one task;
        // once reported, nothing more is scheduled.
        if (!completionScheduled && !reported.get()) {
            eventTime = System.currentTimeMillis();
            // Passes this wrapper as the listener whose onResponseCode or onPayload can produce
            // the report.
            tracker.scheduleCompletionTask((PayloadListener) this);
            completionScheduled = true;
            logger.log('d', "Scheduled HTTP completion task for URL %s", getRequestUrl());
        }
    }

    public final void markIntercepted() {
        // Keeps the earliest time: once interceptTime is nonzero, later calls change nothing.
        if (interceptTime == 0) {
            logger.log('d', "Intercepted request: %s", getRequestUrl());
            interceptTime = System.currentTimeMillis();
        }
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        connection.setAllowUserInteraction(newValue);
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        connection.setChunkedStreamingMode(chunklen);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        connection.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        connection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        connection.setDoOutput(newValue);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        connection.setIfModifiedSince(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    /**
     * Synchronize new request property with the internal map of request headers
     */
    @Override
    public void setRequestProperty(String field, String newValue) {
        // Replaces any earlier mirrored values with a one-item list, matching the replace
        // behaviour of setRequestProperty on the real connection.
        connection.setRequestProperty(field, newValue);
        HttpHeaderUtils.setHeader(requestHeaders, field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        connection.setUseCaches(newValue);
    }

    @Override
    public String toString() {
        return connection.toString();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

}
