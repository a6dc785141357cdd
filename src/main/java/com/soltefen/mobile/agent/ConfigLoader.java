/*
 * Implements the configuration pipeline shared by the agent and update loaders behind a Gate.
 * isOpen admits one start at a time through a static flag shared by every loader instance,
 * subclasses decide what startAgent does, and the fetcher's callback clears the flag. Responses go
 * through handleConfigResponse, which picks the server text or a saved fallback and merges it with
 * any bundled asset configuration via ConfigManager. It then stores a filtered copy under one
 * preference key. Monitoring decisions read monitorSession and an optional device query.
 */
package com.soltefen.mobile.agent;

import android.content.Context;
import android.text.TextUtils;

import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.EmptyConfig;
import com.soltefen.mobile.config.MapConfig;
import com.soltefen.mobile.config.QueryParser;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.service.ConfigFetcher;
import com.soltefen.mobile.service.ConfigRequestFactory;
import com.soltefen.mobile.service.ConfigStore;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.util.AssetReader;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.PreferenceStore;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Loads the agent configuration from the device storage, the assets folder or the server
 * and notifies the registered configuration listeners.
 */
public abstract class ConfigLoader implements Gate, ConfigFetcher.ConfigCallback {

    public static final Logger logger = LogFactory.getLogger(ConfigLoader.class);
    /**
     * Passed with the device info into the device query match in isDeviceMonitored.
     */
    public static final Collection<String> excludedDeviceKeys = new HashSet<>(Collections.singletonList("performanceGrade"));
    /**
     * Because the flag is static, a load in progress on any instance, agent or update, makes
     * isOpen return false on every other instance until the flag is cleared.
     */
    public static final AtomicBoolean configLoading = new AtomicBoolean(false);
    public static final String messageKey = "message";
    /**
     * Compared case-insensitively with the failure text to decide whether an offline fallback is
     * allowed.
     */
    public static final String networkUnreachableMessage = "Network is unreachable";

    public final TaskScheduler scheduler;
    public final Context context;
    public final boolean offlineExecutionAllowed;
    public final DeviceInfo deviceIdProvider;
    public final ServiceLocator serviceLocator;
    public final PreferenceStore storage;

    public final AssetReader assetReader;
    public final String assetConfigPath;
    public final ConfigManager configManager;
    /**
     * Filled with a copy-on-write list in the constructor, so listeners can be added while a
     * notification loop runs.
     */
    public final Collection<ErrorReportingListener> listeners;
    public final ConfigFetcher configFetcher;
    public final boolean fetchFromServer;

    public ConfigLoader(ConfigManager configManager,
                        ConfigFetcher configFetcher,
                        Context context,
                        PreferenceStore storage,
                        TaskScheduler scheduler,
                        DeviceInfo deviceIdProvider,
                        ServiceLocator serviceLocator,
                        boolean offlineExecutionAllowed,
                        String assetConfigPath,
                        AssetReader assetReader,
                        boolean fetchFromServer) {
        this.configManager = configManager;
        this.configFetcher = configFetcher;
        this.context = context;
        this.storage = storage;
        this.scheduler = scheduler;
        this.listeners = new CopyOnWriteArrayList<>();
        this.serviceLocator = serviceLocator;
        this.offlineExecutionAllowed = offlineExecutionAllowed;
        this.deviceIdProvider = deviceIdProvider;
        this.assetConfigPath = assetConfigPath;
        this.assetReader = assetReader;
        this.fetchFromServer = fetchFromServer;
    }

    public static void resetLoadingFlag() {
        configLoading.set(false);
    }

    /**
     * A null listener is rejected with a warning. Duplicates are accepted and are then notified
     * twice.
     */
    public void addConfigListener(ErrorReportingListener listener) {
        if (listener == null) {
            logger.log('w', "Not registering config listener as recived null listener.");
            return;
        }
        listeners.add(listener);
    }

    public void notifyConfigListeners(ConfigNode config) {
        for (ErrorReportingListener listener : listeners) {
            // A listener receives only configurations whose getVersion value appears in its
            // getRatios collection; others are skipped silently. Error notifications, by contrast,
            // reach every listener.
            if (listener.getRatios().contains(config.getVersion())) {
                listener.load(config);
            }
        }
    }

    /**
     * Example: when resolvePublicKeyPersistency is absent or false, the excluded keys are key,
     * challengeKey, encryptedKey and encryptionPublicKey. When it is true, encryptionPublicKey is
     * kept out of that list and passed along with its sdkId alias. The filtered string, not the
     * raw input, is what later loads read back. Parse errors propagate to the caller.
     */
    public final void saveConfiguration(String config) throws JSONException {
        Map<String, Object> configMap = JsonUtils.parseJsonMap(config);

        Boolean resolve = (Boolean) configMap.get("resolvePublicKeyPersistency");
        boolean isPersistencyOnly = resolve != null ? resolve : false;

        List<String> excludedKeys = new ArrayList<>();
        excludedKeys.add("key");
        excludedKeys.add("challengeKey");
        excludedKeys.add("encryptedKey");
        if (!isPersistencyOnly) {
            excludedKeys.add("encryptionPublicKey");
        }

        Map<String, String> aliases = new HashMap<>();
        aliases.put("encryptionPublicKey", "sdkId");

        String filteredConfig = JsonUtils.toLogString(configMap, aliases, excludedKeys);
        storage.putString("soltefen_configuration", filteredConfig);
    }

    @Override
    public void onError(Throwable e) {
        // Subclasses call this first, so the loading flag is cleared even when their own handling
        // then throws.
        configLoading.set(false);
    }

    @Override
    public void onResult(final boolean isSuccess, final String config) {
        configLoading.set(false);
    }

    @Override
    public boolean isOpen() {
        // Only the caller that flips the flag from false to true runs startAgent. Concurrent or
        // repeated calls get false without starting anything.
        if (configLoading.compareAndSet(false, true)) {
            return startAgent();
        }
        return false;
    }

    public abstract boolean startAgent();

    /**
     * Passing null as the saved configuration removes the offline fallback. With "Network is
     * unreachable" and offline execution allowed, config becomes null and the empty check rejects
     * it with "No application configuration".
     */
    public boolean handleFetchResponse(boolean isSuccess, String config) throws JSONException {
        return handleConfigResponse(isSuccess, config, null);
    }

    public boolean handleConfigResponse(boolean isSuccess, String config, String savedConfig) throws JSONException {
        final String message = networkUnreachableMessage;

        if (!isSuccess) {
            // Example: if the fetch fails with "network is unreachable" and
            // offlineExecutionAllowed is true, the saved string is used. Any other failure text,
            // or offline execution off, raises ConnectException with that text and returns false.
            final boolean isNetworkUnreachable = message.equalsIgnoreCase(config);
            if (offlineExecutionAllowed && isNetworkUnreachable) {
                logger.log('i',"Fetch config failed but offline execution is permitted and the error is recoverable");
                config =  savedConfig;
            } else {
                logger.log('e',"Application configuration does not exist " +
                        "on server and there is no local configuration on the device storage. aborting...");
                notifyError(new ConnectException(config));
                return false;
            }
        }

        // Catches both an empty successful body and a missing saved configuration after the
        // offline fallback.
        if (TextUtils.isEmpty(config)) {
            notifyError(new IllegalArgumentException("No application configuration"));
            return false;
        }

        final ConfigNode localConfig = loadLocalConfiguration();
        // Without a bundled asset configuration the server text loads as is. Otherwise it is
        // merged with the asset through buildMaskedConfig, using the hardening flag. Either way
        // the unmerged server text is what gets saved.
        if (localConfig.isEmpty()) { // No local config file
            if (configManager.loadConfiguration(config,0)) {
                saveConfiguration(config);
                return true;
            }

            notifyError(new IllegalArgumentException("Bad application configuration"));
            return false;
        }

        final String maskedConfig = configManager.buildMaskedConfig(localConfig, config, isSensitiveDataHardeningEnabled());
        if (configManager.loadConfiguration(maskedConfig, 0)) {
            saveConfiguration(config);
            return true;
        }

        notifyError(new IllegalArgumentException("Bad application configuration"));
        return false;
    }

    /**
     * Returns the empty configuration instead of null for an empty path, an empty asset or invalid
     * JSON, so callers test isEmpty. With an empty path the asset reader is never called.
     */
    public final ConfigNode loadLocalConfiguration() {
        if (TextUtils.isEmpty(assetConfigPath)) {
            return EmptyConfig.getInstance();
        }

        String customCfgPath = assetConfigPath;
        final String rawCfg = assetReader.readAsset(customCfgPath);
        if (TextUtils.isEmpty(rawCfg)) {
            logger.log('s',"can't load config from assets folder at %s", customCfgPath);
            return EmptyConfig.getInstance();
        }

        try {
            logger.log('d',"loading configuration from asset folder");
            return new MapConfig(JsonUtils.parseJsonMap(rawCfg), 1);
        } catch (JSONException e) {
            logger.log('w',"Failed building configuration from %s", customCfgPath);
            return EmptyConfig.getInstance();
        }
    }

    public void notifyError(Throwable throwable) {
        for (ErrorReportingListener listener : listeners) {
            listener.onError(throwable);
        }
    }

    public final boolean isDeviceMonitored(ConfigNode configuration) {

        // With no "device" node this returns false. Otherwise it returns true only when the parsed
        // device query does not match the device info.
        ConfigNode deviceMonitoringNode = configuration.subConfig("device");
        if (!deviceMonitoringNode.isEmpty()) {
            QueryParser queryParser = new QueryParser();
            return !queryParser.parse(deviceMonitoringNode.asMap()).matches(deviceIdProvider, excludedDeviceKeys);
        }
        return false;
    }

    public void clearSavedConfiguration() {
        storage.putString("soltefen_configuration", null);
    }

    /**
     * Returns true when the session should not be monitored: either monitorSession is absent or
     * false, or the device query fails to match. In the second case both flags are set to false on
     * the configuration. Example: monitorSession true with no device node returns false, and
     * activation proceeds.
     */
    public boolean checkMonitoringEnabled(ConfigNode configuration) {
        boolean monitorSession = configuration.getOrDefault("monitorSession", Boolean.FALSE);
        if (!monitorSession) {
            return true;
        }

        if (isDeviceMonitored(configuration)) {
            configuration.put("isDeviceMonitored", Boolean.FALSE);
            configuration.put("monitorSession", Boolean.FALSE);
            return true;
        }

        return false;
    }

    /**
     * Example: with no asset and a saved string, the merge uses an empty local configuration plus
     * the saved text. If ConfigManager rejects the result, the saved copy is cleared so the next
     * start does not reload it. A fetch follows in every case.
     */
    public void loadConfiguration() {
        final String config = storage.getStringOrNull("soltefen_configuration");
        final boolean dataSavedOnDisk = !TextUtils.isEmpty(config);
        if (dataSavedOnDisk) {
            logger.log('d',"loaded configuration from disk from past session. " +
                           "config %s", config);
        }

        final ConfigNode localConfig = loadLocalConfiguration();
        if (!localConfig.isEmpty() || dataSavedOnDisk) { // Existing initial (bundled/cached) configs (otherwise nothing to load)
            try {
                final String maskedConfig = configManager.buildMaskedConfig(localConfig, config, isSensitiveDataHardeningEnabled());
                if (configManager.loadConfiguration(maskedConfig, 1)) {
                    ConfigStore configStore = (ConfigStore) serviceLocator.getService(3);
                    // When the loaded configuration has no takeSnapshot entry, domRecordingEnabled
                    // is stored as true.
                    configStore.putBoolean("domRecordingEnabled", configManager.getConfiguration().getOrDefault("takeSnapshot", Boolean.TRUE));
                } else {
                    clearSavedConfiguration();
                }
            } catch (JSONException e){
                logger.log('w',"Failed building configuration from %s, using default configuration", config);
            }
        }

        try {
            fetchConfiguration();
        } catch (RejectedExecutionException e) {
            logger.log('w',"Fetching configuration is already underway.");
        }
    }

    public final void fetchConfiguration() {
        // When fetchFromServer is false there is no network call. The saved string goes to
        // onResult as a success, so a missing saved configuration is rejected as "No application
        // configuration".
        if (fetchFromServer) {
            logger.log('d',"Attempting to fetch new configuration from server");
            Configs.AppInfo appInfo = (Configs.AppInfo) serviceLocator.getService(26);
            configFetcher.fetch(ConfigLoader.this, ConfigRequestFactory.create(appInfo, serviceLocator));
        } else {
            final String config = storage.getStringOrNull("soltefen_configuration");
            logger.log('d',"Using current existing configuration");
            onResult(true, config);
        }
    }

    /**
     * Defaults to false when the store has no value. The result decides how buildMaskedConfig
     * merges local and fetched configuration.
     */
    public final boolean isSensitiveDataHardeningEnabled() {
        ConfigStore configStore = (ConfigStore) serviceLocator.getService(3);
        return configStore.getBoolean("sensitiveDataHardeningConfiguration", Boolean.FALSE);
    }
}
