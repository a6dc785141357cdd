package com.soltefen.mobile.network;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.event.EventKeys;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.TaskScheduler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Capture side of the java.net hooks ({@link UrlHookManager}): decides which connections are captured, wraps their
 * body streams and turns each finished exchange into a {@link EventBus.EventKind#PayLoad} event.
 */
public class ConnectionTracker extends HttpEventSender {

    public static final Logger LOG = LogFactory.getLogger(ConnectionTracker.class);
    /** How long after the app read the response head a connection without a read body is reported. */
    public static final long COMPLETION_DELAY_MS = 2000L;

    public final EventBus eventBus;
    public final TaskScheduler scheduler;

    public ConnectionTracker(EventBus eventBus, ConfigNode config, TaskScheduler scheduler) {
        super(config);
        this.eventBus = eventBus;
        this.scheduler = scheduler;
    }

    public void updateConfig(ConfigNode config) {
        load(config);
    }

    /** The rule capturing connections to this URL, null when none is captured. */
    public CapturePolicy getCapturePolicy(URL url) {
        return findRuleForUrl(url);
    }

    /** The rule capturing this exchange (response code, content types, sampling), null when it isn't captured. */
    public CapturePolicy getCapturePolicy(ConnectionInfo connection) throws IOException {
        return findRuleForEvent(new ConnectionExchange(connection));
    }

    public InputStream wrapInputStream(InputStream in, PayloadListener listener, int captureLimit) {
        if (in == null) {
            return null;
        }
        PayloadCaptureStream stream = new PayloadCaptureStream(in, captureLimit);
        stream.addListener(listener);
        return stream;
    }

    public PayloadCaptureOutputStream wrapOutputStream(OutputStream out, int captureLimit) {
        return new PayloadCaptureOutputStream(out, captureLimit);
    }

    /**
     * Reports the connection a while after the app read its response head, unless the app reads the body by then
     * (the body stream reports it) or the exchange isn't captured.
     */
    public void scheduleCompletionTask(final PayloadListener listener) {
        try {
            scheduler.scheduleBounded(new Runnable() {
                @Override
                public void run() {
                    try {
                        int code = 0;
                        if (listener instanceof ConnectionInfo) {
                            ConnectionInfo connection = (ConnectionInfo) listener;
                            if (getCapturePolicy(connection) == null) {
                                LOG.log('d', "filtering out %s", connection.getRequestUrl());
                                return;
                            }
                            code = connection.fetchResponseCode();
                        }
                        listener.onResponseCode(code);
                    } catch (Exception e) {
                        LOG.log('e', "Failed completing HTTP capture", e);
                    }
                }
            }, TaskScheduler.BoundedTaskGroup.Payload, COMPLETION_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (TaskSchedulingException e) {
            LOG.log('w', "Too many pending HTTP captures, dropping one", e);
        }
    }

    /**
     * Sends the exchange of a connection as a payload event.
     *
     * @param body      the captured response body, null when the body wasn't read
     * @param length    the number of response body bytes read
     * @param truncated whether the body was longer than the capture limit
     * @param code      the response code, 0 when not known yet
     */
    public void reportRequest(ConnectionInfo connection, byte[] body, long length, boolean truncated, int code)
            throws IOException {
        int responseCode = code > 0 ? code : connection.fetchResponseCode();
        PayloadCaptureOutputStream requestBody = connection.getTransaction();
        HttpPayload request = requestBody != null
                ? new HttpPayload(connection.getRequestHeaders(), requestBody.getCapturedBytes(),
                        requestBody.getByteCount(), requestBody.isTruncated(), 0)
                : new HttpPayload(connection.getRequestHeaders(), null, connection.getRequestContentLength(), false, 0);
        HttpPayload response = new HttpPayload(connection.getResponseHeaders(), body,
                body != null ? length : connection.getResponseContentLength(), truncated, 0);
        long startTime = connection.getInterceptTime();
        HttpTransaction transaction = new HttpTransaction(connection.getRequestUrl().toString(),
                connection.getRequestMethod(), responseCode, request, response,
                connection.getEventTime() - startTime, startTime, HttpTransaction.TYPE_JAVA_NET);
        EventInfo eventInfo = new EventInfo(EventKeys.RAW_CAPTURE);
        eventInfo.putProperty(EventKeys.RAW_HTTP, transaction);
        eventBus.dispatch(EventBus.EventKind.PayLoad, eventInfo);
    }

    /** A wrapped connection seen as an exchange the capture rules match. */
    public static class ConnectionExchange implements HttpExchangeSource {

        public final ConnectionInfo connection;

        public ConnectionExchange(ConnectionInfo connection) {
            this.connection = connection;
        }

        @Override
        public URL getUrl() {
            return connection.getRequestUrl();
        }

        @Override
        public String getRequestMethod() {
            return connection.getRequestMethod();
        }

        @Override
        public int getResponseCode() throws IOException {
            return connection.fetchResponseCode();
        }

        @Override
        public long getStartTime() {
            return connection.getInterceptTime();
        }

        @Override
        public long getEndTime() {
            return connection.getEventTime();
        }

        @Override
        public Map<String, List<String>> getRequestHeaders() {
            return connection.getRequestHeaders();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return connection.getResponseHeaders();
        }

        @Override
        public long getRequestContentLength() {
            return connection.getRequestContentLength();
        }

        @Override
        public long getResponseContentLength() {
            return connection.getResponseContentLength();
        }

        @Override
        public PayloadCaptureOutputStream getResponseBody() {
            return connection.getTransaction();
        }
    }
}
