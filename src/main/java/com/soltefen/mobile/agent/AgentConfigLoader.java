/*
 * Specialises ConfigLoader for agent start-up. startAgent loads any saved or bundled configuration
 * and triggers a fetch, and the fetch callback applies the result. Activation runs in a fixed
 * order: listeners receive the configuration and the monitoring check may stop there. Otherwise
 * the first launch is recorded, the session starts, location is filled if that feature is on, and
 * ANR detection is scheduled if that feature is on. Start-up and callback failures go to the
 * registered error listeners instead of being thrown.
 */
package com.soltefen.mobile.agent;

import android.content.Context;

import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.events.EventImpl;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.model.factory.DeviceFactory;
import com.soltefen.mobile.anr.AnrDetector;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.service.ConfigFetcher;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.util.AssetReader;
import com.soltefen.mobile.util.LocationHelper;
import com.soltefen.mobile.util.PreferenceStore;
import com.soltefen.mobile.viewelement.PermissionHandler;
import com.soltefen.mobile.viewelement.ServiceLocator;

public class AgentConfigLoader extends ConfigLoader {

    public static final Logger logger = LogFactory.getLogger(AgentConfigLoader.class);

    public final PermissionHandler locationProvider;
    public final SessionStarter sessionStarter;
    public final EventBus anrTarget;
    public final FeatureCapabilities featureFlags;

    /**
     * This convenience constructor builds the PreferenceStore and AssetReader from the context.
     * The other constructor accepts both from outside.
     */
    public AgentConfigLoader(ConfigManager configManager,
                             ConfigFetcher configFetcher,
                             TaskScheduler scheduler,
                             EventBus anrTarget,
                             Context context,
                             DeviceInfo deviceIdProvider,
                             FeatureCapabilities featureFlags,
                             SessionStarter sessionStarter,
                             PermissionHandler locationProvider,
                             ServiceLocator serviceLocator,
                             String assetConfigPath,
                             boolean offlineExecutionAllowed,
                             boolean fetchFromServer) {
        this(configManager, configFetcher, scheduler,
                anrTarget, context, new PreferenceStore(context), new AssetReader(context),
                deviceIdProvider, featureFlags, sessionStarter,
                locationProvider, serviceLocator, assetConfigPath, offlineExecutionAllowed, fetchFromServer);
    }

    public AgentConfigLoader(ConfigManager configManager,
                      ConfigFetcher configFetcher,
                      TaskScheduler scheduler,
                      EventBus anrTarget,
                      Context context,
                      PreferenceStore storage,
                      AssetReader assetReader,
                      DeviceInfo deviceIdProvider,
                      FeatureCapabilities featureFlags,
                      SessionStarter sessionStarter,
                      PermissionHandler locationProvider,
                      ServiceLocator serviceLocator,
                      String assetConfigPath,
                      boolean offlineExecutionAllowed,
                      boolean fetchFromServer) {
        super(configManager, configFetcher, context, storage, scheduler,
                deviceIdProvider, serviceLocator, offlineExecutionAllowed,
                assetConfigPath, assetReader, fetchFromServer);
        this.anrTarget = anrTarget;
        this.featureFlags = featureFlags;
        this.sessionStarter = sessionStarter;
        this.locationProvider = locationProvider;
    }
    
    @Override
    public void onError(Throwable throwable) {
        // The superclass call clears the shared loading flag, so a later isOpen can start a new
        // load.
        super.onError(throwable);
        logger.log('e', "Fetching configuration could not start error %s", throwable.getMessage());
        notifyError(throwable);
    }

    @Override
    public void onResult(final boolean isSuccess, final String config) {
        try {
            super.onResult(isSuccess, config);
            logger.log('d',"Received response %b from service app configuration", isSuccess);

            // The saved string is read before handleConfigResponse, which overwrites it on
            // success. This means the offline fallback uses the configuration stored by an earlier
            // fetch.
            final String savedConfigString = this.storage.getStringOrNull("soltefen_configuration");
            final boolean activate = handleConfigResponse(isSuccess, config, savedConfigString);
            if (activate) {
                activateConfiguration();
            }
        } catch (Throwable t){
            logger.log('e',"Exception %s after receiving on configuration call back from server", t.getMessage());
            notifyError(t);
        }
    }

    /**
     * Does nothing when anrDetection is disabled. Otherwise the detector gets the configuration
     * and the anrTarget bus and is scheduled with no initial delay and a repeat period of 250.
     */
    public final void startAnrMonitor(ConfigNode configuration) {
        if (featureFlags.isEnabled(Feature.anrDetection)) {
            try {
                AnrDetector anrRunnable = new AnrDetector(anrTarget, configuration);
                scheduler.scheduleRepeating(anrRunnable, TaskScheduler.TaskType.Anr, 0L, 250L);
            } catch (TaskSchedulingException e) {
                // A scheduling failure is only logged, and activation still counts as done.
                logger.log('e', "Failed scheduling AnrMonitorRunnable", e);
            }
        }
    }

    @Override
    public boolean startAgent() {
        // loadConfiguration ends by calling fetchConfiguration. When fetchFromServer is false, the
        // whole onResult and activation path therefore runs synchronously inside this call.
        try {
            loadConfiguration();
            EventImpl.resetCounters();
            return true;
        } catch (Exception e) {
            logger.log('e', "Agent startup failed with exception %s", e.getMessage());
            notifyError(e);
            // Reset only on failure. On success the flag stays set until the fetch callback clears
            // it, so isOpen keeps returning false until then.
            resetLoadingFlag();
        }
        return false;
    }

    public void activateConfiguration() {
        ConfigNode configuration = configManager.getConfiguration();

        // checkMonitoringEnabled may write false into monitorSession and isDeviceMonitored on this
        // configuration. Listeners are notified afterwards, so they see those written values.
        boolean enabled = checkMonitoringEnabled(configuration);
        notifyConfigListeners(configuration);
        
        // a true result means the session is not monitored
        if (enabled) {
            return;
        }

        // Reached only when monitoring goes ahead, that is when monitorSession is true and there
        // is no device query or the device query matches.
        DeviceFactory.storeFirstAppLaunch(storage);

        sessionStarter.start();
        if(featureFlags.isEnabled(Feature.locationReporting)){
            LocationHelper helper = new LocationHelper();
            helper.fillLocation(deviceIdProvider, context, locationProvider);
        }
        startAnrMonitor(configuration);
    }
}
