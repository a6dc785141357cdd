/*
 * Groups the callback contracts used across the agent as nested interfaces: activity, object,
 * visibility, snapshot, orientation, string and fragment events, plus a view filter. In the shown
 * code, LifecycleListenerRegistry calls FragmentListener's onCreated, onStarted, onResumed and
 * onPaused. OrientationTracker calls OrientationChangedListener, and WeakListenerHolder calls
 * FragmentStateSink.
 */
package com.soltefen.mobile.agent;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.errors.GlassboxBaseException;

public interface LifecycleListeners {

    interface ActivityEventListener {
        void onActivityBegin(Object event, Activity activity, String isSystemComponent);

        void onActivityEnd(Object event, Activity activity, String isSystemComponent);

        void onActivityChange(Object event, Activity activity, String action);
    }

    interface ActivityLifecycleListener {

        /**
         * Interface fields are implicitly public static final, so this key and RENDER_DELAY_MS are
         * shared constants, not per-implementation state.
         */
        String SCREEN_RENDER_DELAY_KEY = "screenRenderTimeDelayMs";

        /**
         * A delay of 700 milliseconds, going by the MS suffix.
         */
        long RENDER_DELAY_MS = 700L;

        void onActivityStart(Object nameKey, Activity activity, String action);

        void onActivityStop(Object nameKey, Activity activity, String action);

        void onActivityPause(Object nameKey, Activity activity, String action);

        void onActivityResume(Object nameKey, Activity activity, String action);
    }

    interface ObjectEventListener {
        void onFirstEvent(Object source);

        void onSecondEvent(Object source);

        void onThirdEvent(Object source);
    }

    interface ObjectVisibilityListener {
        void onObjectShown(Object viewObject);

        void onObjectHidden(Object viewObject);
    }

    interface ObjectLifecycleListener {
        void onObjectCreated(Object viewObject);

        void onObjectDestroyed(Object viewObject);
    }

    interface ViewFilter {
        /**
         * Implementations may throw GlassboxBaseException, and callers must handle it.
         */
        boolean isViewVisible(View view) throws GlassboxBaseException;
    }

    interface SnapshotListener {
        void onSnapshot(ServiceLocator services);

        void onStart();

        void onStop();
    }

    interface OrientationChangedListener {
        /**
         * OrientationTracker passes itself as source and a Configuration orientation value.
         */
        void onOrientationChanged(Object source, int orientation);
    }

    interface StringEventListener {
        void onStringEvent(String string);
    }

    interface FragmentStateSink {
        void onCreatedKey(String nameKey);

        void onResumedKey(String nameKey);

        void onPausedKey(String nameKey);
    }

    interface FragmentListener {
        void onCreated(String fragmentName);

        void onPaused(String fragmentName, EventInfo eventInfo);

        void onStarted(String fragmentName);

        void onResumed(String fragmentName, EventInfo eventInfo);

        void onDestroyedView(String fragmentName, EventInfo eventInfo);
    }
}
