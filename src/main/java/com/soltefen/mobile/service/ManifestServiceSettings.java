/*
 * Supplies service settings from a map that falls back to the service's manifest meta-data, and
 * chooses how requests reach the service. getValue reads the map first, then the meta-data of the
 * service component resolved through PackageManager, and caches non-null hits in the map.
 * getLauncherType picks a transport factory from the feature flags, the service class and whether
 * the service runs in another process, and createLauncher builds it. As a ConfigStore it writes
 * booleans into the same map, and reset restores the copy taken at construction.
 */
package com.soltefen.mobile.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.soltefen.mobile.SoltefenService;
import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class ManifestServiceSettings implements ServiceSettings, ConfigStore {
    public static final Logger LOG = LogFactory.getLogger(ManifestServiceSettings.class);

    public final Class<? extends Service> serviceClass;
    public final PackageManager packageManager;
    /**
     * Holds the caller's map itself, not a copy, so changes made outside are visible here.
     */
    public final Map<String, Object> settings;
    public final String packageName;
    public final FeatureCapabilities featureFlags;
    public final Map<String, Object> initialSettings;

    public ManifestServiceSettings(Context context, Class<? extends Service> serviceClass, Map<String, Object> settings) {
        // With null flags, getLauncherType returns only IntentTransportFactory or ServiceLauncher.
        this(context, serviceClass, settings, null);
    }

    public ManifestServiceSettings(Context context, Class<? extends Service> serviceClass, Map<String, Object> settings, FeatureCapabilities featureFlags) {
        packageManager = context.getPackageManager();
        packageName = context.getPackageName();
        this.serviceClass = serviceClass;
        this.settings = settings;
        this.featureFlags = featureFlags;
        // This copy, taken before any put, is what reset goes back to.
        initialSettings = new HashMap<>(settings);
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException where the caller uses the result,
     * not here.
     */
    public static <T> T cast(Object object) {
        return (T) object;
    }

    @Override
    public <T> T getValue(String key) {
        // A key mapped to null counts as missing and falls back to meta-data.
        Object mValue = settings.get(key);
        if (mValue == null) {
            mValue = readMetaData(key);
        }
        // Caches a meta-data hit so later reads skip PackageManager; containsKey keeps a key
        // already mapped to null from being overwritten.
        if (mValue != null && !settings.containsKey(key)) {
            settings.put(key, mValue);
        }
        return cast(mValue);
    }

    @Override
    public <T> T getValueOrDefault(String key, T defaultValue) {
        // A key found nowhere, or stored as null, yields defaultValue.
        final Object cValue = getValue(key);
        return cast(cValue != null ? cValue : defaultValue);
    }

    @Override
    public String getProcessName() {
        final ServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo != null) {
            return serviceInfo.processName;
        }
        return null;
    }

    @Override
    public RequestDispatcher.TransportFactory<?> createLauncher() {
        // Any type not matched here, BundleLoader included, falls through to BundleLoader.
        final Class<? extends RequestDispatcher.TransportFactory<?>> launcherType = getLauncherType();
        if (launcherType == IntentTransportFactory.class) {
            return new IntentTransportFactory();
        } else if (launcherType == ServiceLauncher.class) {
            return new ServiceLauncher(serviceClass);
        }
        return new BundleLoader();
    }

    /**
     * Returns null when the service can't be resolved or declares no meta-data.
     */
    public final Object readMetaData(String key) {
        final ServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo == null) {
            return null;
        }
        Bundle metaData = serviceInfo.metaData;
        if (metaData != null) {
            return metaData.get(key);
        }
        return null;
    }

    @Override
    public <T> void putValue(String key, T value) {
        // Null keys and values are ignored, so putValue never removes a setting.
        if (key != null && value != null) {
            settings.put(key, value);
        }
    }

    @Override
    public Class<? extends RequestDispatcher.TransportFactory<?>> getLauncherType() {
        // Example: threadExecutor enabled and the service in the app's own process gives
        // BundleLoader; the same flags with the service in "<package>:remote" fall through to the
        // service-class check.
        if (featureFlags != null && featureFlags.isEnabled(Feature.threadExecutor) && !isRunningInOtherProcess()) {
            return BundleLoader.class;
        }
        // Identity comparison, so a subclass of SoltefenService gets ServiceLauncher.
        if (serviceClass == SoltefenService.class) {
            return IntentTransportFactory.class;
        }
        return ServiceLauncher.class;
    }

    @Override
    public boolean isRunningInOtherProcess() {
        final String processName = getProcessName();
        // A null process name, as when the lookup fails, counts as the same process.
        return processName != null && !packageName.equals(processName);
    }

    @Override
    public boolean isRpcForced() {
        // events shared in memory can't reach a service running in another process
        return isRunningInOtherProcess();
    }

    @Override
    public void execute() {
        // values are applied as they are put: nothing is pending
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // The boolean is boxed and stored in the same map getValue reads.
        putValue(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // A non-Boolean value stored under key throws ClassCastException when unboxed.
        return getValueOrDefault(key, defaultValue);
    }

    @Override
    public synchronized void reset() {
        // Also drops values cached from meta-data; getValue reloads them on the next read.
        settings.clear();
        settings.putAll(initialSettings);
    }

    @Override
    public synchronized void clear() {
        // Meta-data stays readable afterwards, since getValue refills keys from it.
        settings.clear();
    }

    public final ServiceInfo getServiceInfo() {
        try {
            // Runs on every getValue miss and every process-name check, with no caching of its
            // own.
            final ComponentName cn = new ComponentName(packageName, serviceClass.getName());
            return packageManager.getServiceInfo(cn, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            // Any failure, such as the service not being declared, is logged and becomes null.
            LOG.log('d', "Failed extracting ServiceInfo for Soltefen service", e, new Object[0]);
        }
        return null;
    }
}
