package com.soltefen.mobile.viewelement;

import android.app.Activity;
import android.view.View;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.hooks.HookTarget;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.CaptureTarget;
import com.soltefen.mobile.payload.FragmentInfo;
import com.soltefen.mobile.util.DisplayNames;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the application's current activity, its fragments and the stack of hooked windows
 * (activity, dialog, popup, Flutter/Compose elements; top of the stack first), plus the app state
 * (background, paused, screen loading). Service id 2.
 */
public class ActivityTracker implements LifecycleListeners.ActivityLifecycleListener,
        LifecycleListeners.ActivityEventListener, LifecycleListeners.FragmentListener {

    public static final Logger LOG = LogFactory.getLogger(ActivityTracker.class);

    public static volatile ActivityTracker instance;

    public final ArrayDeque<HookTarget> elements = new ArrayDeque<>();
    public final List<FragmentInfo> fragments = new ArrayList<>();
    public final CaptureTarget pendingViewIds = new CaptureTarget();
    public WeakReference<Activity> currentActivity = new WeakReference<>(null);
    public volatile boolean inBackground;
    public volatile boolean paused;
    public volatile boolean screenLoading;
    public volatile boolean tiltTriggered;
    public volatile boolean resetRequired;
    public volatile String sessionId = "";

    public static ActivityTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public synchronized void setCurrentActivity(Activity activity) {
        if (activity != getCurrentActivity()) {
            currentActivity = new WeakReference<>(activity);
            fragments.clear();
        }
    }

    /** @return the display name of the current activity, or null */
    public String getActivityName() {
        Activity activity = getCurrentActivity();
        return activity == null ? null : DisplayNames.getDisplayName(activity);
    }

    public synchronized List<FragmentInfo> getFragments() {
        return new ArrayList<>(fragments);
    }

    /** Puts the element on top of the stack, replacing an equal element already there. */
    public synchronized void pushElement(HookTarget element) {
        if (element == null) {
            return;
        }
        elements.remove(element);
        elements.push(element);
        Activity activity = element.getActivity();
        if (activity != null && element.getHookState() == ConfigManager.ScreenType.Activity) {
            setCurrentActivity(activity);
        }
        LOG.log('d', "Pushed element %s, %d elements", element, elements.size());
    }

    /** Removes the elements of the window, dialog or popup with the given hash. */
    public synchronized void removeWindow(int hash) {
        Iterator<HookTarget> it = elements.iterator();
        while (it.hasNext()) {
            HookTarget element = it.next();
            if (element.hashCode() == hash) {
                it.remove();
                LOG.log('d', "Removed element %s", element);
            }
        }
    }

    public synchronized void removeTopPopup() {
        HookTarget top = elements.peek();
        if (top != null && top.getHookState() == ConfigManager.ScreenType.Popup) {
            elements.pop();
        }
    }

    /** @return a copy of the element stack, top first */
    public synchronized List<HookTarget> getElements() {
        return new ArrayList<>(elements);
    }

    /** Replaces the element stack; the collection is ordered top first. */
    public synchronized void setElements(Collection<HookTarget> newElements) {
        elements.clear();
        elements.addAll(newElements);
    }

    /** @return the elements in drawing order, bottom first */
    public synchronized List<HookTarget> getWindowHierarchy() {
        List<HookTarget> hierarchy = new ArrayList<>(elements);
        Collections.reverse(hierarchy);
        return hierarchy;
    }

    /** @return the top element, or a null element when nothing is hooked */
    public synchronized HookTarget getTopElement() {
        HookTarget top = elements.peek();
        return top != null ? top : new ViewElementFactory.NullViewElement();
    }

    public ConfigManager.ScreenType getScreenType() {
        return getTopElement().getHookState();
    }

    /** @return the root view of the top element, or of the current activity's window */
    public View getRootView() {
        View root = getTopElement().getDecorRootView();
        if (root == null) {
            Activity activity = getCurrentActivity();
            if (activity != null && activity.getWindow() != null) {
                root = activity.getWindow().getDecorView().getRootView();
            }
        }
        return root;
    }

    /** Flutter/Compose view ids announced before their window is hooked. */
    public CaptureTarget getPendingViewIds() {
        return pendingViewIds;
    }

    public boolean isActive() {
        Activity activity = getCurrentActivity();
        return activity != null && !activity.isFinishing();
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void enterBackground() {
        LOG.log('d', "Application entered background");
        inBackground = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isScreenLoading() {
        return screenLoading;
    }

    public boolean isTiltTriggered() {
        return tiltTriggered;
    }

    public void setTiltTriggered(boolean tiltTriggered) {
        this.tiltTriggered = tiltTriggered;
    }

    /** The window callback is set on resumed activities while recording is not paused. */
    public boolean shouldSetWindowCallback(Activity activity) {
        return activity != null && !paused;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId == null ? "" : sessionId;
        this.resetRequired = false;
    }

    public boolean isResetRequired() {
        return resetRequired;
    }

    public void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
    }

    // Activity created
    @Override
    public void onActivityStart(Object sender, Activity activity, String name) {
        screenLoading = true;
    }

    // Activity started
    @Override
    public void onActivityStop(Object sender, Activity activity, String name) {
        inBackground = false;
    }

    // Activity layout ready
    @Override
    public void onActivityPause(Object sender, Activity activity, String name) {
        if (activity == getCurrentActivity()) {
            screenLoading = false;
        }
    }

    @Override
    public void onActivityResume(Object sender, Activity activity, String name) {
        inBackground = false;
        screenLoading = true;
        setCurrentActivity(activity);
    }

    // Activity destroyed
    @Override
    public void onActivityBegin(Object sender, Activity activity, String name) {
        synchronized (this) {
            if (activity == getCurrentActivity()) {
                currentActivity = new WeakReference<>(null);
                fragments.clear();
            }
        }
        if (activity.getWindow() != null) {
            removeWindow(activity.getWindow().hashCode());
        }
    }

    // Activity stopped
    @Override
    public void onActivityEnd(Object sender, Activity activity, String name) {
        // NO OP
    }

    // Activity paused
    @Override
    public void onActivityChange(Object sender, Activity activity, String name) {
        // NO OP
    }

    @Override
    public void onCreated(String fragmentName) {
        // NO OP
    }

    @Override
    public void onStarted(String fragmentName) {
        // NO OP
    }

    @Override
    public synchronized void onResumed(String fragmentName, EventInfo eventInfo) {
        FragmentInfo fragment = new FragmentInfo(fragmentName);
        if (!fragments.contains(fragment)) {
            fragments.add(fragment);
        }
    }

    @Override
    public synchronized void onPaused(String fragmentName, EventInfo eventInfo) {
        fragments.remove(new FragmentInfo(fragmentName));
    }

    @Override
    public void onDestroyedView(String fragmentName, EventInfo eventInfo) {
        // NO OP
    }
}
