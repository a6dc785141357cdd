package com.soltefen.mobile.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.soltefen.mobile.agent.GateProvider;
import com.soltefen.mobile.agent.LifecycleListeners.SnapshotListener;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.events.EventImpl;
import com.soltefen.mobile.events.ParcelableEvent;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.UrlParams;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Sends work requests to SoltefenService and hands its results to the registered callbacks.
 */
public class RequestDispatcher implements Configs, SnapshotListener, FeatureSource {

    public static final Logger logger = LogFactory.getLogger(RequestDispatcher.class);

    public final Context context;
    public final AppInfo agentMetadata;
    public final ServiceSettings configProvider;
    public RequestDispatcher.TransportFactory transportFactory;
    public final HandlerThread handlerThread;
    public final AtomicReferenceArray<ResultCallback> pendingCallbacks;
    public final GateProvider configRepository;
    public final ActivityTracker identity;
    public final ConfigStore sessionStore;
    public boolean rpcEnabled = true;
    public ResultReceiver resultReceiver;

    public RequestDispatcher(final Context context,
                      final AppInfo agentMetadata,
                      final ServiceSettings configProvider,
                      GateProvider configRepository,
                      ActivityTracker identityManager,
                      ConfigStore sessionStore
    ) {
        super();
        this.context = context;
        this.agentMetadata = agentMetadata;
        // One callback slot per request id, so every id used here (0, 1, 5) must be smaller than
        // EVENT_TYPE_NAMES.length.
        pendingCallbacks = new AtomicReferenceArray<ResultCallback>(EVENT_TYPE_NAMES.length);
        this.configProvider = configProvider;
        transportFactory = this.configProvider.createLauncher();
        this.configRepository = configRepository;
        identity = identityManager;
        // Results are handled on this dedicated thread, not the caller's. The receiver built on it
        // is put into every request so the service can reply.
        handlerThread = new HandlerThread("SoltefenService.Handler");
        handlerThread.start();
        resultReceiver = new ResultHandler(new Handler(handlerThread.getLooper()));
        this.sessionStore = sessionStore;
    }

    /**
     * At most one callback per request id at a time. A second registration while the first is
     * still pending throws. A null callback registers nothing, so that request goes out untracked.
     */
    public final void registerCallback(final int taskId, ResultCallback serviceCallback) {
        if (null != serviceCallback && !pendingCallbacks.compareAndSet(taskId, null, serviceCallback)) {
            throw new RejectedExecutionException(String.format(
                    "Service already processing task %s with registered service callback", taskId));
        }
    }

    /**
     * Send failures are not rethrown. getAndSet frees the slot and ensures the callback fires at
     * most once, even if a result arrives for the same id.
     */
    public final void sendTransport(int requestId, TransportBuilder<?> transport) {
        try {
            transportFactory.sendTransport(context, transport);
        }// on failure, remove the pending callback and report the exception to it
        catch (Exception exception) {
            ResultCallback errorCallback = pendingCallbacks.getAndSet(requestId, null);
            if (null != errorCallback) {
                errorCallback.onFailure(exception);
            }
        }
    }

    @Override
    public void load(ConfigNode configuration) {
        // Rebuilt on every config load so a changed launcher from configProvider takes effect.
        transportFactory = configProvider.createLauncher();
        // RPC defaults to on, and isRpcForced keeps it on even when the config sets useRpc to
        // false.
        rpcEnabled = configuration.getOrDefault("useRpc", true) || configProvider.isRpcForced();
        // Version 1 with RPC on, or with an invalid reportUrl, leaves the backup token unchanged.
        // A valid reportUrl, with cuid appended as a path segment when present, becomes the token.
        // Without reportUrl, control falls through and the token is cleared.
        if (configuration.getVersion() == 1) {
            if (rpcEnabled){
                logger.log('w',"additional host reporting is not permitted when useRpc is set to true");
                return;
            }
            ConfigNode additionalReportUrlConfig = configuration.subConfig("additionalReportUrl");
            if (additionalReportUrlConfig.contains("reportUrl")) {
                String additionalReportUrl = (String) additionalReportUrlConfig.get("reportUrl");
                if (!UrlParams.isUrl(additionalReportUrl)) {
                    String invalid =
                            "Received invalid url %s for additionalReportUrl config. ignoring...";
                    logger.log('w', invalid, additionalReportUrl);
                    return;
                }
                String cuid = (String) additionalReportUrlConfig.get("cuid");
                if (null != cuid) {
                    additionalReportUrl = UrlParams.joinPath(additionalReportUrl, cuid);
                }
                agentMetadata.setBackupToken(additionalReportUrl);
                return;
            }
        } else if (!configuration.getOrDefault("disableAdditionalReportUrl", false)) {
            // Other versions keep the current backup token unless disableAdditionalReportUrl is
            // true.
            return;
        }
        agentMetadata.setBackupToken(null);
    }

    @Override
    public void sendEvents(List<? extends EventConfig> events, ResultCallback serviceCallback) {
        // request 0 carries the events in the transport, request 5 shares them in process
        final int requestId = rpcEnabled? 0:5;
        // Registered before sending so a fast reply finds its callback. If registration throws,
        // nothing is sent and sharedEvents is left untouched.
        registerCallback(requestId, serviceCallback);
        TransportBuilder<?> transport = createRequest(requestId);
        // Every event's enabled flag follows whether a backup token is currently set.
        boolean isEnabled = null != agentMetadata.getBackupToken();
        for (EventConfig event : events) {
            event.setEnabled(isEnabled);
        }
        if (requestId == 0) {
            transport.putParcelableList("events", toParcelableList(events));
        } else{
            // Request 5 hands events over through a static field. This only reaches a service in
            // the same process, and a later send overwrites it.
            ServiceRequest.sharedEvents = events;
        }
        sendTransport(requestId, transport);
    }

    /**
     * Events that are neither Parcelable nor EventImpl are dropped, so the result can be shorter
     * than the input.
     */
    public static ArrayList<Parcelable> toParcelableList(List<? extends EventConfig> events) {
        ArrayList<Parcelable> parcels = new ArrayList<Parcelable>(events.size());
        for (EventConfig event : events) {
            Parcelable p = toParcelable(event);
            if (null != p) {
                parcels.add(p);
            }
        }
        return parcels;
    }

    public static Parcelable toParcelable(EventConfig eventConfig) {
        // Parcelable is checked first, so an EventImpl that is already Parcelable is passed as is
        // rather than wrapped.
        if (eventConfig instanceof Parcelable) {
            return (Parcelable) eventConfig;
        } else if (eventConfig instanceof EventImpl) {
            return new ParcelableEvent((EventImpl) eventConfig);
        }
        return null;
    }

    @Override
    public void sendEventIds(List<Integer> events, String sessionId, ResultCallback serviceCallback) {
        final int requestId = 1;
        registerCallback(requestId, serviceCallback);
        TransportBuilder<?> transport = createRequest(requestId);
        // Copied into an ArrayList because putIntegerList takes one.
        transport.putIntegerList("event_ids", new ArrayList<Integer>(events));
        transport.putString("session", sessionId);
        sendTransport(requestId, transport);
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.REQUEST_IDS;
    }

    public class ResultHandler extends ResultReceiver {

        public ResultHandler(Handler h) {
            super(h);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Other result codes are ignored, and their callbacks stay registered.
            if (Configs.REQUEST_CODE == resultCode) {
                int requestId = resultData.getInt("Request", -1);
                // On a breach, stored session data is cleared and the callback is removed without
                // being called. Token handling below still runs.
                if (resultData.getBoolean("securityBreach", false)) {
                    if (sessionStore != null) {
                        sessionStore.clear();
                    }
                    pendingCallbacks.getAndSet(requestId, null);
                }
                Bundle serviceToken = resultData.getBundle("token");
                if (null != serviceToken) {
                    // handleConfigVersion runs before storing and removes "_cls_cfgver" when it is
                    // new, so that entry is not added as metadata.
                    Map<String, String> sessionTokens = new HashMap<>();
                    for (String key : serviceToken.keySet()) {
                        sessionTokens.put(key, serviceToken.getString(key));
                    }
                    if (!sessionTokens.isEmpty()) {
                        handleConfigVersion(sessionTokens);
                    }
                    ((SessionConfig) agentMetadata).addMetadata(sessionTokens, true);
                }

                // Additional tokens are stored with false, kept apart from the session tokens
                // above.
                serviceToken = resultData.getBundle("additionalToken");
                if (null != serviceToken) {
                    Map<String, String> additionalTokens = new HashMap<>();
                    for (String key : serviceToken.keySet()) {
                        additionalTokens.put(key, serviceToken.getString(key));
                    }

                    ((SessionConfig) agentMetadata).addMetadata(additionalTokens, false);
                }

                // Cleared before being called, so each result reaches its callback once.
                ResultCallback serviceCallback = pendingCallbacks.getAndSet(requestId, null);
                if (null != serviceCallback) {
                    serviceCallback.onResult(new BundleReader(resultData));
                }
            }
        }
    }


    /**
     * Missing keys read as null, 0 or false, following Bundle defaults.
     */
    public static class BundleReader implements KeyValueStore {

        public final Bundle bundle;

        public BundleReader(Bundle bundle) {
            super();
            this.bundle = bundle;
        }

        @Override
        public String getString(String key) {
            return bundle.getString(key);
        }


        @Override
        public int getInt(String key) {
            return bundle.getInt(key);
        }

        @Override
        public boolean getBoolean(String key) {
            return bundle.getBoolean(key);
        }
    }

    /**
     * Abstraction for sending service tasks.
     */
    public interface TransportBuilder<TRANSPORT> {

        /**
         * Allows to set an int property.
         *
         * @param key   of the propery.
         * @param value of the property.
         */
        void putInt(String key, int value);

        /**
         * Allows to set a Parcelable property.
         *
         * @param key   of the property.
         * @param value of the property.
         */
        void putParcelable(String key, Parcelable value);

        /**
         * Allows to set a String property.
         *
         * @param key   of the property.
         * @param value of the property.
         */
        void putString(String key, String value);

        /**
         * Allows to set an Parcelable list property.
         *
         * @param key   of the property.
         * @param value of the property.
         */
        void putParcelableList(String key, ArrayList<Parcelable> value);

        /**
         * Allows to set an Integer list property.
         *
         * @param key   of the property.
         * @param value of the property.
         */
        void putIntegerList(String key, ArrayList<Integer> value);

        /**
         * Porovides access to the underlaying transport mechanism.
         *
         * @return the object used to transpart the service parameters.
         */
        TRANSPORT getTransport();

        Object getValue(String key);
    }

    /**
     * Abstraction for sending service tasks and processing service payloads.
     */
    public interface TransportFactory<T> {

        /**
         * Creates a transport builder.
         *
         * @param context of the service.
         * @return a new transport builder.
         */
        TransportBuilder<T> createTransport(final Context context);

        /**
         * Sends the transport builder to the service.
         *
         * @param context          of the service.
         * @param transportBuilder to send to the service.
         */
        void sendTransport(Context context, TransportBuilder<T> transportBuilder);
    }

    /**
     * A new config version replaces the session id, then the gate is queried.
     */
    public final void handleConfigVersion(Map<String, String> serviceToken) {
        if (isNewConfigVersion(serviceToken.get("_cls_cfgver"))) {
            identity.setSessionId(serviceToken.remove("_cls_cfgver")); // the version now in force
            configRepository.getGate().isOpen();
        }
    }

    @Override
    public boolean isCallbackPending(int requestId) {
        // events go out as request 0 (in the transport) or 5 (shared in process, useRpc false): both are the events'
        return null != pendingCallbacks.get(requestId) || (requestId == 0 && null != pendingCallbacks.get(5));
    }

    /**
     * Null, empty and "0" never count as new. Otherwise a version is new when a reset is required
     * or it differs from the current session id.
     */
    public final boolean isNewConfigVersion(String cfgVersion) {
        return !TextUtils.isEmpty(cfgVersion) && !cfgVersion.equals("0")
                && (identity.isResetRequired() || !identity.getSessionId().equals(cfgVersion));
    }

    /**
     * Every request carries its id, the reply receiver and the agent metadata. agentMetadata must
     * be Parcelable or the cast throws.
     */
    public final TransportBuilder<?> createRequest(final int requestId) {
        TransportBuilder<?> transport = transportFactory.createTransport(context);
        transport.putInt("Request", requestId);
        transport.putParcelable("receiver", resultReceiver);
        transport.putParcelable("agentMetadata", (Parcelable) agentMetadata);
        return transport;
    }

    @Override
    public void onStart() {
    }

    /**
     * After the thread quits, replies are no longer handled, and onStart does not restart it.
     * Slots are cleared without calling their callbacks, so pending callers get no result.
     */
    @Override
    public void onStop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        for (int index = 0; index < pendingCallbacks.length(); index++) {
            pendingCallbacks.set(index, null);
        }
    }

    @Override
    public void onSnapshot(ServiceLocator serviceLocator) {
    }
}
