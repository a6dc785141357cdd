package com.soltefen.mobile.agent;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.soltefen.mobile.logging.Logger;

/**
 * Base class to listen to configuration and memory events, logging each.
 */
public abstract class LoggingComponent implements ComponentCallbacks2 {

    public abstract Logger getLogger();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getLogger().log('d', "Configuration changed %s", newConfig);
    }

    @Override
    public void onLowMemory() {
        getLogger().log('d', "Low memory");
    }

    @Override
    public void onTrimMemory(int level) {
        getLogger().log('d', "Trim memory level %d", level);
    }
}
