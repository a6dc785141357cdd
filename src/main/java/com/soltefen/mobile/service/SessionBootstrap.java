package com.soltefen.mobile.service;

import android.app.Service;
import android.content.Context;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Map;

/**
 * Sets up the SDK in the context a work request runs in. When that context is a service declared in a process
 * of its own, the agent's state (app context, stored configuration) isn't there and must be set up again.
 */
public class SessionBootstrap {

    public static final Logger LOG = LogFactory.getLogger(SessionBootstrap.class);

    public final Context context;
    public final Class<?> contextClass;
    public final Map<String, Object> settings;

    public SessionBootstrap(Context context, Class<?> contextClass, Map<String, Object> settings) {
        this.context = context;
        this.contextClass = contextClass;
        this.settings = settings;
    }

    /**
     * @return true when the work runs in a separate service process, which this call has set up
     */
    @SuppressWarnings("unchecked")
    public boolean start() {
        if (contextClass == null || !Service.class.isAssignableFrom(contextClass)) {
            // in-process executor: the agent already set everything up
            return false;
        }
        ManifestServiceSettings serviceSettings =
                new ManifestServiceSettings(context, (Class<? extends Service>) contextClass, settings);
        boolean ownProcess = serviceSettings.isRunningInOtherProcess();
        LOG.log('d', "Service %s runs in process %s (own process %b)", contextClass.getSimpleName(),
                serviceSettings.getProcessName(), ownProcess);
        return ownProcess;
    }
}
