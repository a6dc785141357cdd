package com.soltefen.mobile.service;

import android.text.TextUtils;
import android.util.Base64;

import com.soltefen.mobile.crawl.CipherRegistry;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.errors.ApplicationIdNotDefinedException;
import com.soltefen.mobile.errors.GlassboxRuntimeException;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.util.JsonUtils;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An internal util class, responsible for fetching a config from the server.
 */
public class ConfigFetcher {

    /**
     * A class logger
     */
    public static final Logger LOG = LogFactory.getLogger(ConfigFetcher.class);

    /**
     * The configuration store, reset when a fetch fails with a runtime error.
     */
    public final ConfigStore configStore;

    /**
     * A flag raised when a request is being scheduled and reset once the fetch task has completed.
     */
    public final AtomicBoolean inFlight;

    /**
     * The task scheduler the fetch tasks are sent to.
     */
    public final TaskScheduler dispatcher;

    /**
     * a session associated with the fetcher
     */
    public final Configs.AppInfo session;


    /**
     * Instantiates a new config ConfigFetcher.
     *
     * @param dispatcher  the dispatcher.
     * @param configStore the config store.
     * @param session     the session {@link Configs.AppInfo}
     */
    public ConfigFetcher(TaskScheduler dispatcher, ConfigStore configStore, Configs.AppInfo session) {
        // The flag starts lowered, so isInFlight() is false until the first fetch().
        inFlight = new AtomicBoolean(false);
        this.dispatcher = dispatcher;
        this.configStore = configStore;
        this.session = session;
    }


    /**
     * @return the logger object
     */
    public static Logger getLogger() {
        return LOG;
    }

    /**
     * @return the config store object
     */
    public static ConfigStore getConfigStore(ConfigFetcher obj) {
        return obj.configStore;
    }

    /**
     * @return the inFlight object
     */
    public static AtomicBoolean getInFlight(ConfigFetcher obj) {
        return obj.inFlight;
    }

    /**
     * Extracts a public key in string format from the JSON content of the response message
     *
     * @param responseBody the response
     * @return the public key
     */

    public String extractPublicKey(String responseBody) {
        String publicKey = null;

        try {
            // A missing "key" field gives null here, which the empty check below rejects.
            publicKey = JsonUtils.toStringMap(new JSONObject(responseBody)).get("key");
        } catch (JSONException e) {
            // The response body is not written to the log, only the failure.
            getLogger().log('e', "Can't pull public key from response message=%s", (Object) null);
            throw new SecurityException("Can't pull public key from response");
        }
        // TextUtils.isEmpty rejects both null and "", so only a non-empty key is ever returned.
        if (TextUtils.isEmpty(publicKey)) {
            throw new SecurityException("Can't decrypt, empty public key");
        }

        return publicKey;
    }

    /**
     * A Fetch command. A convenience type to be able to send the request to the task scheduler service.
     */
    public class FetchTask implements Runnable {

        /**
         * A fetch request
         */
        public ConfigRequest request;

        /**
         * A Config callback to whom the callback will be forwarded
         */
        public final ConfigCallback callback;
        /**
         * When set, the request is sent and its response read without the key exchange and decryption
         */
        public final boolean encrypted;

        /**
         * Instantiates a new Fetch task.
         *
         * @param callback  the callback.
         * @param request   the request.
         * @param encrypted when set, the key exchange and decryption are skipped
         */
        public FetchTask(ConfigCallback callback, ConfigRequest request, boolean encrypted) {
            this.callback = callback;
            this.request = request;
            this.encrypted = encrypted;

        }

        /**
         * Dispatches the request and wraps the answer
         *
         * @return the http fetch response of this request.
         */

        public final DispatchResult buildResponse() {
            byte[] key = null;
            Map<String, String> extraHeaders = null;

            try {

                // When encrypted is false, a key is produced and encrypted with the server's
                // public key from fetchKeyConfiguration(). It is then sent in the
                // X-Glassbox-Client-Key header, and the same key later decrypts the response.
                if (!encrypted) {
                    key = CipherRegistry.getEncodedKey(2, null);
                    String encryptedKey = CipherRegistry.getCipher(3, null,
                            extractPublicKey(request.fetchKeyConfiguration())).encrypt(key);
                    extraHeaders = new HashMap<>(1);
                    extraHeaders.put("X-Glassbox-Client-Key", encryptedKey);

                }

                // extraHeaders stays null when encrypted is set, so no client key header is sent.
                String response = request.fetchApplicationConfiguration(extraHeaders);

                if (!encrypted) {
                    // This must use the same key bytes that were sent in the header. They are
                    // Base64 encoded without line breaks.
                    response = CipherRegistry.getCipher(5, null,
                            Base64.encodeToString(key, Base64.NO_WRAP)).decrypt(response);
                }

                return new DispatchResult(true, response);
            } catch (ApplicationIdNotDefinedException e) {
                getLogger().log('w', e.getMessage());
                // A missing application id is treated as accepted, with no content.
                return new DispatchResult(true);
            } catch (ConnectException e) {
                // A connection failure is reported as not accepted, carrying the exception
                // message.
                return new DispatchResult(false, e.getMessage());
            }
        }

        @Override
        public void run() {
            // If a GlassboxRuntimeException clears the config store, dr stays null and the
            // callback is never called. Other exceptions leave run() after the finally block.
            DispatchResult dr = null;
            try {
                dr = buildResponse();
            } catch (GlassboxRuntimeException e) {
                if (getConfigStore(ConfigFetcher.this) != null) {
                    getConfigStore(ConfigFetcher.this).reset();
                }
            } finally {
                // The flag is lowered before the callback runs, so onResult already sees
                // isInFlight() as false.
                getInFlight(ConfigFetcher.this).set(false);
            }

            if (dr != null) {
                callback.onResult(dr.isAccepted(), dr.getMessage());
            }

        }
    }

    /**
     * Fetches a config from the server.
     *
     * @param callback the callback to be called when the fetch completes.
     * @param request  the fetch request.
     */
    public void fetch(ConfigCallback callback, ConfigRequest request) {
        // The flag is raised before scheduling so that isInFlight() is true right after this call.
        // Within this class, only FetchTask.run() lowers it, and a scheduling failure does not.
        inFlight.set(true);
        try {
            // The encrypted argument comes from isInternalConfig(), so internal configs skip the
            // key exchange and decryption. The delay is 0.
            dispatcher.scheduleTask(new FetchTask(callback, request, session.isInternalConfig()), TaskScheduler.TaskType.Service, false, 0L);
        } catch (TaskSchedulingException e) {
            getLogger().log('e', "Failed to fetch configuration", e);
            // onError is used only when scheduling fails; results of the fetch itself go through
            // onResult.
            callback.onError(e);
        }
    }

    /**
     * Indicates if currently fetching the config.
     *
     * @return true if there is a request currently happening, otherwise false.
     */
    public boolean isInFlight() {
        return inFlight.get();
    }

    /**
     * A Config callback used for receiving a fetch response.
     */
    public interface ConfigCallback {

        /**
         * Called when a fetch request could not be scheduled.
         *
         * @param throwable an exception indicating the error.
         */
        void onError(Throwable throwable);

        /**
         * Called when a fetch went through.
         *
         * @param accepted was the request accepted.
         * @param content  the response content.
         */
        void onResult(boolean accepted, String content);

    }


}
