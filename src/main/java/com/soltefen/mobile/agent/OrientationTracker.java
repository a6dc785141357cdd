/*
 * Tracks the device orientation and moves the agent to background on memory-trim signals.
 * onConfigurationChanged feeds the new orientation into updateOrientation, and only when that
 * reports a real change does notifyOrientationChanged call every registered listener with the
 * stored value. onTrimMemory asks the ActivityTracker to enter background for four trim levels,
 * unless it already reports being in background. Exceptions from listeners or from the tracker are
 * logged and do not escape either callback.
 */
package com.soltefen.mobile.agent;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.soltefen.mobile.agent.LifecycleListeners.OrientationChangedListener;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrientationTracker extends LoggingComponent {

    public static final Logger logger = LogFactory.getLogger(OrientationTracker.class);

    /**
     * Copy-on-write lets notifyOrientationChanged iterate a snapshot while listeners are being
     * added, without locking.
     */
    public final List<OrientationChangedListener> listeners = new CopyOnWriteArrayList<>();
    public final ActivityTracker agent;
    /**
     * Starts as UNDEFINED, so the first defined orientation always counts as a change.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public OrientationTracker(ActivityTracker agent) {
        this.agent = agent;
    }

    public void addOrientationListener(OrientationChangedListener orientationChangedListener) {
        if (null != orientationChangedListener) {
            logger.log('i', "New Orientation changed listener %s added", orientationChangedListener);
            listeners.add(orientationChangedListener);
        }
    }

    public final boolean updateOrientation(int newOrientation) {
        // Example: stored PORTRAIT (1) and new LANDSCAPE (2) returns true and stores 2. A repeat
        // of 2 returns false, and UNDEFINED (0) returns false and keeps the last defined value.
        if (newOrientation != orientation && newOrientation != Configuration.ORIENTATION_UNDEFINED) {
            logger.log('d', "Orientation changed from %d to %d", orientation, newOrientation);
            orientation = newOrientation;
            return true;
        }
        return false;
    }

    public final void notifyOrientationChanged() {
        for (OrientationChangedListener listener : listeners) {
            try {
                listener.onOrientationChanged(this, orientation);
            } catch (Exception e) {
                logger.log('e', "Exception when calling OrientationChangedListener %s", e, listener);
            }
        }
    }

    /**
     * Notifies the orientation listeners when the configuration reports a new, defined orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (updateOrientation(newConfig.orientation)) {
                notifyOrientationChanged();
            }
        } catch (Exception e) {
            logger.log('e', "Exception when processing onConfigurationChanged event", e);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only these four levels trigger background handling; every other level, such as the
        // RUNNING_* levels, falls through to the empty default.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                try {
                    logger.log('i', "Application enter background");
                    // Checking first means repeated trim callbacks call enterBackground only while
                    // the tracker is not yet in background.
                    if (!agent.isInBackground()) {
                        agent.enterBackground();
                    }
                } catch (Exception e) {
                    logger.log('e', "Exception when processing onTrimMemory event", e);
                }
                break;
            default:
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
