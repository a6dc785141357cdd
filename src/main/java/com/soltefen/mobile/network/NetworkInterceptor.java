package com.soltefen.mobile.network;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The okhttp {@link Interceptor} an app adds to its client (made by
 * {@code CompositeInterceptorRegistry.createInterceptor()}): while a session runs with okhttp capture on, each
 * exchange goes through the session's {@link HttpPayloadEventSender}; otherwise requests pass through unchanged.
 */
public class NetworkInterceptor implements Interceptor {

    public static final Logger LOG = LogFactory.getLogger(NetworkInterceptor.class);

    /** The sender of the running session, null while none runs or okhttp capture is off. */
    public volatile HttpPayloadEventSender sender;

    /**
     * @param services the running agent's services (event bus 4, configuration 11, features 12)
     * @param started  whether a session already runs; otherwise the interceptor waits for {@link #onSnapshot}
     */
    public NetworkInterceptor(ServiceLocator services, boolean started) {
        if (started) {
            onSnapshot(services);
        }
    }

    /** A session started: capture with its event bus and configuration when okhttp capture is on. */
    public void onSnapshot(ServiceLocator services) {
        FeatureCapabilities features = services.getService(12);
        if (!features.isEnabled(Feature.okhttpCapture)) {
            LOG.log('d', "okhttp capture is off");
            sender = null;
            return;
        }
        EventBus eventBus = services.getService(4);
        ConfigNode config = services.getService(11);
        sender = new OkHttpEventSender(eventBus, config);
    }

    public void load(ConfigNode config) {
        HttpPayloadEventSender current = sender;
        if (current != null) {
            current.load(config);
        }
    }

    public void onStop() {
        sender = null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpPayloadEventSender current = sender;
        Request request = chain.request();
        if (current == null) {
            return chain.proceed(request);
        }
        long startTime = System.currentTimeMillis();
        Response response = chain.proceed(request);
        current.sendHttpEvent(response, request.url().host(), startTime);
        return response;
    }

    /** The okhttp exchanges of one session, sent to its event bus. */
    public static class OkHttpEventSender extends HttpPayloadEventSender {

        public OkHttpEventSender(EventBus eventBus, ConfigNode config) {
            super(eventBus, config);
        }
    }
}
