/*
 * Refreshes the configuration from the server on demand. startAgent goes straight to the fetcher
 * and skips the disk and asset load. A successful response is loaded into ConfigManager, saved,
 * and its raw configuration is handed to the CallbackDelegate. No asset path or reader is given,
 * so the bundled-configuration merge never applies, and fetching from the server is always on.
 * Exceptions here are only logged; only rejections inside handleConfigResponse reach error
 * listeners.
 */
package com.soltefen.mobile.agent;

import android.content.Context;

import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.service.ConfigFetcher;
import com.soltefen.mobile.service.ConfigRequestFactory;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.session.CallbackDelegate;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.util.PreferenceStore;
import com.soltefen.mobile.viewelement.ServiceLocator;

public class UpdateConfigLoader extends ConfigLoader {

    public static final Logger logger = LogFactory.getLogger(UpdateConfigLoader.class);

    public final CallbackDelegate updateListener;

    public UpdateConfigLoader(ConfigManager configManager,
                             ConfigFetcher configFetcher,
                             Context context,
                             TaskScheduler scheduler,
                             DeviceInfo deviceIdProvider,
                             ServiceLocator serviceLocator,
                             boolean offlineExecutionAllowed,
                             CallbackDelegate updateListener) {
        // A null asset path makes loadLocalConfiguration return the empty configuration before the
        // null asset reader would be used.
        super(configManager, configFetcher, context, new PreferenceStore(context), scheduler,
                deviceIdProvider, serviceLocator, offlineExecutionAllowed, null, null, true);
        this.updateListener = updateListener;
    }
    
    @Override
    public void onError(Throwable e) {
        // Unlike AgentConfigLoader, this does not call notifyError, so error listeners do not hear
        // about a fetch that failed to start.
        super.onError(e);
        logger.log('s', "Fetching configuration for update could not start error %s", e.getMessage());
    }

    @Override
    public void onResult(final boolean isSuccess, final String config) {
        try {
            super.onResult(isSuccess, config);
            logger.log('d',"Received update configuration response %b from service app configuration", isSuccess);

            // There is no saved fallback here, so an unreachable network fails the update even
            // when offline execution is allowed.
            final boolean activate = handleFetchResponse(isSuccess, config);

            if (activate) {
                notifyConfigurationUpdated();
            }
        } catch (Exception e){
            logger.log('s',"Exception %s after receiving update on configuration call back from server", e.getMessage());
        }
    }

    @Override
    public boolean startAgent() {
        // Shares the static loading flag with the agent loader. Resetting it on failure lets a
        // later isOpen try again.
        try {
            Configs.AppInfo appInfo = (Configs.AppInfo) serviceLocator.getService(26);
            configFetcher.fetch(UpdateConfigLoader.this, ConfigRequestFactory.create(appInfo, serviceLocator));
            return true;
        } catch (Exception e) {
            logger.log('e', "Agent startup failed with exception %s", e.getMessage());
            resetLoadingFlag();
        }
        return false;
    }

    public final void notifyConfigurationUpdated() {
        // Called only after the new configuration has loaded and been saved.
        updateListener.onConfigurationUpdated(configManager.getRawConfiguration());
    }
}
