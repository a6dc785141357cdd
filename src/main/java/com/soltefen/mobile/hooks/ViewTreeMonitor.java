/*
 * Watches global layout passes on view trees and reports activity, fragment and window events to
 * registered listeners. There is one field per monitor kind. watchActivity, watchFragment and
 * watchWindow release the current monitor before building a new one, and the new one registers
 * with its view's ViewTreeObserver in its constructor. Activity and fragment monitors are
 * one-shot: they unregister on the first layout and then notify listeners. The window checker
 * notifies on every layout until stopWindowMonitor or a new watchWindow releases it. Listener
 * lists are copy-on-write, so listeners can be added while a callback is iterating.
 */
package com.soltefen.mobile.hooks;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.DisplayNames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewTreeMonitor {
    public static final Logger logger = LogFactory.getLogger(BaseLayoutMonitor.class);
    public final List<LifecycleListeners.ActivityLifecycleListener> activityListeners = new CopyOnWriteArrayList<>();
    public final List<LifecycleListeners.FragmentListener> fragmentListeners = new CopyOnWriteArrayList<>();
    public final List<LifecycleListeners.StringEventListener> windowListeners = new CopyOnWriteArrayList<>();
    public ActivityWindowMonitor activityMonitor;
    public FragmentLayoutMonitor fragmentMonitor;
    public WindowHookChecker windowMonitor;

    /**
     * Shared state for the monitors. attached is cleared by release, so dispose skips monitors
     * that were already released.
     */
    public abstract static class BaseLayoutMonitor implements ViewTreeObserver.OnGlobalLayoutListener {
        public String label;
        public View view;
        public boolean attached;

        public BaseLayoutMonitor(View v, String label) {
            view = v;
            this.label = label;
            // Registration happens during construction, so v must not be null, and callbacks can
            // arrive as soon as the constructor returns.
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
            attached = true;
        }

        public boolean hasLiveView() {
            // Guards the removal in release. The view is null once the monitor has been released.
            return view != null && view.getViewTreeObserver() != null;
        }

        public abstract void release();

        public boolean isAttached() {
            return attached;
        }
    }

    /**
     * Inner, non-static classes, so each monitor notifies the listener lists of the
     * ViewTreeMonitor that created it.
     */
    public class WindowHookChecker extends BaseLayoutMonitor {

        public WindowHookChecker(View v, String label) {
            super(v, label);
        }

        @Override
        public void release() {
            try {
                logger.log('d', "removing listener from WindowCallbackHookChecker %s", label);
                if (hasLiveView()) {
                    logger.log('d', "dismissing GlobalLayoutListener from WindowCallbackHookChecker %s", label);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // The view is cleared even when no removal happened, so the monitor drops its
                // reference to the tree.
                view = null;
                attached = false;
            } catch (Throwable t) {
                logger.log('e', "Unexpected error", t);
            }
        }

        @Override
        public void onGlobalLayout() {
            logger.log('d', "Window layout is visible for window %s", label);
            // Each listener runs in its own try, so one failure does not stop the others from
            // hearing about this window's label.
            for (LifecycleListeners.StringEventListener w : windowListeners) {
                try {
                    w.onStringEvent(label);
                    logger.log('d', "on rootview changes detected and transmited for check if window is hooked");
                } catch (Throwable t) {
                    logger.log('s', "Unexpected error for window listener %s to be processed by %s ", t, label, w);
                }
            }
        }
    }

    public class FragmentLayoutMonitor extends BaseLayoutMonitor {

        public EventInfo fragment;

        public FragmentLayoutMonitor(String label, EventInfo fragment) {
            super(fragment.getAnchorView(), label);
            this.fragment = fragment;
            logger.log('d', "Added FragmentLayoutMonitor for Fragment %s", this.label);
        }

        @Override
        public void release() {
            try {
                logger.log('d', "removing listener from fragment %s", label);
                if (hasLiveView()) {
                    logger.log('d', "dismissing GlobalLayoutListener from fragment %s", label);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                view = null;
                attached = false;
                fragment = null;
            } catch (Throwable t) {
                logger.log('e', "Unexpected error", t);
            }
        }

        @Override
        public void onGlobalLayout() {
            logger.log('d', "Window layout is visible for window %s", label);
            // Captured before release, because release sets fragment to null.
            EventInfo w = fragment;
            release();
            for (LifecycleListeners.FragmentListener f : fragmentListeners) {
                try {
                    f.onDestroyedView(label, w);
                    logger.log('d', "report activity loaded task for activity %s to be processed by %s", label, f);
                } catch (Throwable t) {
                    logger.log('s', "Unexpected error for activity %s to be processed by %s ", t, label, f);
                }
            }
        }
    }

    public class ActivityWindowMonitor extends BaseLayoutMonitor {

        public Activity activity;

        public ActivityWindowMonitor(View v, Activity a) {
            // Watches the root of v's tree and labels it with the activity's display name.
            super(v.getRootView(), DisplayNames.getDisplayName(a));
            activity = a;
        }

        @Override
        public void release() {
            try {
                logger.log('d', "removing listener from window of activity %s", label);
                if (hasLiveView()) {
                    logger.log('d', "dismissing GlobalLayoutListener from window of activity %s", label);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                view = null;
                attached = false;
                activity = null;
            } catch (Throwable t) {
                logger.log('e', "Unexpected error", t);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Saved before release clears activity, so listeners still receive the activity
            // instance.
            final Activity original = activity;
            release();

            for (LifecycleListeners.ActivityLifecycleListener l : activityListeners) {
                try {
                    l.onActivityPause(this, original, label);
                } catch (Throwable t) {
                    logger.log('s', "Unexpected error for activity %s to be processed by %s ", t, label, l);
                }
            }
        }

    }

    public void watchActivity(Activity a) {
        // Releases a still-attached previous monitor so only one activity tree is watched at a
        // time.
        dispose(activityMonitor);
        activityMonitor = new ActivityWindowMonitor(a.getWindow().getDecorView(), a);
    }

    public void watchWindow(View v, String name) {
        dispose(windowMonitor);
        windowMonitor = new WindowHookChecker(v, name);
    }

    /**
     * Unlike watchWindow, this does not release the checker it replaces.
     */
    public void setWindowMonitor(WindowHookChecker windowChecker) {
        windowMonitor = windowChecker;
    }

    public void watchFragment(String obj, EventInfo fragInfo) {
        dispose(fragmentMonitor);
        fragmentMonitor = new FragmentLayoutMonitor(obj, fragInfo);
    }

    public void addFragmentListener(LifecycleListeners.FragmentListener listener) {
        fragmentListeners.add(listener);
    }

    public void addActivityListener(LifecycleListeners.ActivityLifecycleListener listener) {
        activityListeners.add(listener);
    }

    public void addWindowListener(LifecycleListeners.StringEventListener listener) {
        // Null is filtered only here; the other add methods store whatever they receive.
        if (listener != null) {
            windowListeners.add(listener);
        }
    }

    /**
     * Null or already released monitors are ignored, so repeated calls do nothing more.
     */
    public final void dispose(BaseLayoutMonitor m) {
        if (isActive(m)) {
            m.release();
        }
    }

    public void stopWindowMonitor() {
        dispose(windowMonitor);
    }

    public boolean isActive(BaseLayoutMonitor m) {
        return m != null && m.isAttached();
    }
}
