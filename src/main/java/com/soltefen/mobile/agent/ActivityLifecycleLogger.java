/*
 * Logs each of the seven Activity lifecycle callbacks at level 'd' with the activity's local class
 * name, once an instance is registered as Application.ActivityLifecycleCallbacks. Subclasses only
 * supply the Logger, and it is fetched again on every event.
 */
package com.soltefen.mobile.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.soltefen.mobile.logging.Logger;

/**
 * Base class to listen to Activity lifecycle events.
 */
public abstract class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {

    /**
     * Called on every callback rather than cached, so it must return a non-null logger each time.
     */
    public abstract Logger getLogger();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        getLogger().log('d', "Activity %s created",
                activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        getLogger().log('d', "Activity %s destroyed",
                activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        getLogger().log('d', "Activity %s paused", activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        getLogger().log('d', "Activity %s resumed",
                activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Unlike the others, this message names the callback rather than a state, and the saved
        // Bundle is neither read nor logged.
        getLogger().log('d', "onActivitySaveInstanceState %s",
                activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        getLogger().log('d', "Activity %s started",
                activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        getLogger().log('d', "Activity %s stopped",
                activity.getLocalClassName());
    }
}
