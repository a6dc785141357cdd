/*
 * Receives Android activity lifecycle callbacks and lets the ActivityLifecycleLogger superclass
 * handle each one first, then passes the event on to two listener lists. Created, started and
 * resumed events go to the loaded listeners. Destroyed, paused and stopped events go to the
 * removed listeners. Each listener receives this dispatcher, the activity and its display name. A
 * listener that throws is logged and skipped, so the others still get the event. Resume events are
 * passed on only when the ActivityTracker accepts the activity.
 */
package com.soltefen.mobile.agent;

import android.app.Activity;
import android.os.Bundle;

import com.soltefen.mobile.agent.LifecycleListeners.ActivityLifecycleListener;
import com.soltefen.mobile.agent.LifecycleListeners.ActivityEventListener;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.DisplayNames;
import com.soltefen.mobile.viewelement.ActivityTracker;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleDispatcher extends ActivityLifecycleLogger {

    public static final Logger logger = LogFactory.getLogger(ActivityLifecycleDispatcher.class);

    /**
     * Copy-on-write lists let a listener be added while a dispatch loop runs, because each loop
     * walks a snapshot. A listener added mid-dispatch gets the next event, not the current one.
     * Nothing here removes entries.
     */
    public final List<ActivityLifecycleListener> loadedListeners = new CopyOnWriteArrayList<>();
    public final List<ActivityEventListener> removedListeners = new CopyOnWriteArrayList<>();

    /**
     * Consulted only in onActivityResumed, where it decides whether loaded listeners hear about a
     * resume at all.
     */
    public final ActivityTracker windowCallbackFilter;

    public ActivityLifecycleDispatcher(ActivityTracker windowCallbackFilter) {
        this.windowCallbackFilter = windowCallbackFilter;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Created events reach each loaded listener through onActivityStart. The display name is
     * recomputed for every listener rather than once per event.
     */
    public final void dispatchActivityCreated(Activity activity) {
        for (ActivityLifecycleListener loadedListener : loadedListeners) {
            try {
                loadedListener.onActivityStart(
                        this,
                        activity,
                        DisplayNames.getDisplayName((Object) activity)
                );
            } catch (Exception e) {
                // Catching per listener stops one failing listener from cutting off delivery to
                // the rest or throwing back into the Android callback.
                logger.log('e',"Exception when notifying listener %s on activity created event",e, loadedListener);
            }
        }
    }

    /**
     * A null listener is dropped without a log line. The same listener added twice is notified
     * twice per event.
     */
    public void addLoadedListener(ActivityLifecycleListener activityLoadedListener) {
        if (activityLoadedListener != null) {
            logger.log('i', "New Activity loaded listener %s added", activityLoadedListener);
            loadedListeners.add(activityLoadedListener);
        }
    }

    public void addRemovedListener(ActivityEventListener activityRemovedListener) {
        if (activityRemovedListener != null) {
            logger.log('i', "New Activity removed listener %s added", activityRemovedListener);
            removedListeners.add(activityRemovedListener);
        }
    }

    /**
     * Destroyed events reach each removed listener through onActivityBegin.
     */
    public final void dispatchActivityDestroyed(Activity activity) {
        for (ActivityEventListener removedListener : removedListeners) {
            try {
                removedListener.onActivityBegin(
                        this,
                        activity,
                        DisplayNames.getDisplayName((Object) activity)
                );
            } catch (Exception e) {
                logger.log('e',"Exception when notifying listener %s on activity destroyed event",e, removedListener);
            }
        }
    }

    /**
     * Paused events reach each removed listener through onActivityChange.
     */
    public final void dispatchActivityPaused(Activity activity) {
        for (ActivityEventListener removedListener : removedListeners) {
            try {
                removedListener.onActivityChange(
                        this,
                        activity,
                        DisplayNames.getDisplayName((Object) activity)
                );
            } catch (Exception e) {
                logger.log('e',"Exception when notifying listener %s on activity paused event",e, removedListener);
            }
        }
    }

    public final void dispatchActivityResumed(Activity activity) {
        for (ActivityLifecycleListener loadedListener : loadedListeners) {
            try {
                loadedListener.onActivityResume(
                        this,
                        activity,
                        DisplayNames.getDisplayName((Object) activity)
                );
            } catch (Exception e) {
                logger.log('e',"Exception when notifying listener %s on activity resumed event",e, loadedListener);
            }
        }
    }

    /**
     * Started events reach each loaded listener through onActivityStop.
     */
    public final void dispatchActivityStarted(Activity activity) {
        for (ActivityLifecycleListener loadedListener : loadedListeners) {
            try {
                loadedListener.onActivityStop(
                        this,
                        activity,
                        DisplayNames.getDisplayName((Object) activity)
                );
            } catch (Exception e) {
                logger.log('e', "Exception when notifying listener %s on activity started event", e, loadedListener);
            }
        }
    }

    /**
     * Stopped events reach each removed listener through onActivityEnd.
     */
    public final void dispatchActivityStopped(Activity activity) {
        for (ActivityEventListener removedListener : removedListeners) {
            try {
                removedListener.onActivityEnd(
                        this,
                        activity,
                        DisplayNames.getDisplayName((Object) activity)
                );
            } catch (Exception e) {
                logger.log('e', "Exception when notifying listener %s on activity stopped event", e, removedListener);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The superclass runs before any listener, so its handling always happens even if the
        // dispatch that follows logs listener failures.
        super.onActivityCreated(activity, savedInstanceState);
        dispatchActivityCreated(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        dispatchActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        dispatchActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // When shouldSetWindowCallback returns false, the superclass has still seen the resume,
        // but no loaded listener's onActivityResume runs for that activity.
        if (windowCallbackFilter.shouldSetWindowCallback(activity)) {
            logger.log('i', "setting window callback for activity %s", activity.getLocalClassName());
            dispatchActivityResumed(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        dispatchActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        dispatchActivityStopped(activity);
    }
}
