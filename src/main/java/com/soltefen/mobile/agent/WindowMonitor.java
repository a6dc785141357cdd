/*
 * Tracks the windows the app shows (activities, dialogs, popups, fragments and Flutter views),
 * hooks each one through hookRegistry and keeps the stack of hooked elements in viewState.
 * Lifecycle callbacks drive the work: resumes and ActivityLoaded events track an activity, pauses
 * rehook an activity that lost its hook, and the first event or a popup dismissal makes
 * verifyNewRoots rescan every window root and rebuild the stack. Element creation, hooking and
 * pushing run under a shared lock, and hook targets are built by buildElement from window-context
 * markers, event arguments or pending view ids. onStop clears the volatile monitoring flag, after
 * which later eligibility checks unhook activities instead of tracking them, and load toggles
 * decor-view watching for window overwrites.
 */
package com.soltefen.mobile.agent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.GlassboxComposeScreen;
import com.soltefen.mobile.GlassboxFullscreenFlutterView;
import com.soltefen.mobile.window.TouchWindowCallback;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.errors.GlassboxUnsupportedException;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.errors.GlassboxBaseException;
import com.soltefen.mobile.hooks.HookException;
import com.soltefen.mobile.hooks.HookTarget;
import com.soltefen.mobile.hooks.RootViewCollector;
import com.soltefen.mobile.hooks.ViewTreeMonitor;
import com.soltefen.mobile.hooks.WindowHookManager;
import com.soltefen.mobile.agent.LifecycleListeners.ObjectVisibilityListener;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.CaptureTarget;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.util.DisplayNames;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewelement.ViewElementFactory;
import com.soltefen.mobile.viewelement.ConfigManager;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class WindowMonitor implements AgentActivityListener, FeatureSource {

    public static final Logger LOG = LogFactory.getLogger(WindowMonitor.class);

    public final WindowHookManager hookRegistry;
    public final RootViewCollector rootResolver;
    public final ActivityTracker viewState;
    public final ViewTreeMonitor decorViewMonitor;
    public final ViewVisibilityTracker sensitiveScreenRules;
    public final EventBus eventBus;
    public final TaskScheduler taskScheduler;
    public final ViewElementFactory elementResolver;
    public final LifecycleListenerRegistry hookConfig;

    /**
     * Serializes create, hook and push in hookView, hookActivity, trackActivity and
     * trackFragmentView; verifyNewRoots does not take it.
     */
    public final Object lock = new Object();
    /**
     * Starts true and is cleared only by onStop; it gates onFirstEvent, popup rescans, fragment
     * tracking and isActivityEligible.
     */
    public volatile boolean monitoring = true;
    /**
     * Changed only through setRecoveringFromOverwrite, which load calls when the config value
     * differs.
     */
    public boolean recoveringFromOverwrite = false;

    public WindowMonitor(ActivityTracker viewState , WindowHookManager registry, RootViewCollector rootResolver,
                         ObjectVisibilityListener windowListener, ViewTreeMonitor decorViewMonitor, ViewVisibilityTracker sensitiveScreenRules,
                         EventBus eventBus, TaskScheduler taskScheduler, ViewElementFactory elementResolver, LifecycleListenerRegistry hookConfig) {
        this.hookRegistry = registry;
        this.rootResolver = rootResolver;
        this.viewState = viewState ;
        this.decorViewMonitor = decorViewMonitor;
        this.sensitiveScreenRules = sensitiveScreenRules;
        this.eventBus = eventBus;
        this.taskScheduler = taskScheduler;
        // The window listener goes to the registry, while this monitor registers itself for popup
        // callbacks.
        registry.setWindowListener(windowListener);
        registry.setPopupListener(this);
        this.elementResolver = elementResolver;
        this.hookConfig = hookConfig;
        // Tracks a loaded activity only when it is not already the current one, so a repeated load
        // of the same activity is not pushed twice.
        eventBus.subscribe(EventBus.EventKind.ActivityLoaded, new EventBus.EventListener() {
            @Override
            public void onEvent(EventInfo eventInfo) {
                Activity activity = (Activity) eventInfo.getProperties().get("ActivityLoaded");
                Activity activeActivity = viewState.getCurrentActivity();
                if(activeActivity == null || !activeActivity.equals(activity)) {
                    trackActivity(activity);
                }
            }
        });
    }

    /**
     * Linear scan that removes the first match from the caller's list; for example, with hooks [A,
     * B, C] where B matches, the list becomes [A, C] and B is returned, and with no match the
     * result is null.
     */
    public final HookTarget takeMatchingHook(List<HookTarget> hooks, HookTarget newHook) {
        for (int i = 0; i < hooks.size(); ++i) {
            HookTarget hook = hooks.get(i);
            if (hook.matches(newHook)) {
                hooks.remove(i);
                return hook;
            }
        }
        return null;
    }

    @Override
    public void onSnapshot(ServiceLocator serviceLocator) {
        // NO OP
    }

    @Override
    public void load(ConfigNode config) {
        Boolean shouldLoad = config.getOrDefault("recoverFromWindowOverwrite", Boolean.FALSE);
        // Acts only on a change: switching to true starts watching the current activity's decor
        // view and switching to false stops the window monitor, while a repeated load with the
        // same value does nothing.
        if(recoveringFromOverwrite != shouldLoad) {
            setRecoveringFromOverwrite(shouldLoad);
            if(recoveringFromOverwrite){
                monitorDecorView(viewState.getCurrentActivity());
            } else {
                decorViewMonitor.stopWindowMonitor();
            }
        }
    }

    @Override
    public void onStart() {
        //NO OP
    }

    @Override
    public void onFirstEvent(Object sender) {
        if(monitoring){
            // Rescans with nothing excluded.
            verifyNewRoots(Collections.emptySet());
        }
    }

    @Override
    public void onActivityStart(Object sender, Activity view, String name) {
        //No OP
    }

    @Override
    public void onActivityResume(Object sender, Activity view, String name) {
        trackActivity(view);
    }

    @Override
    public void onActivityBegin(Object sender, Activity view, String name) {
        if (view.getWindow() != null) {
            // Drops any element recorded under the window's hash code.
            viewState.removeWindow(view.getWindow().hashCode());
        }
    }


    @Override
    public void onActivityChange(Object sender, Activity view, String name) {
        //No OP
    }

    @Override
    public void onActivityPause(Object sender, Activity view, String name) {
        LOG.log('d', "onActivityAppear");
        // Hooks only an activity that is not hooked yet, is eligible and is not a sensitive
        // screen.
        if(shouldHookActivity(view)){
            hookActivity(view);
        }
        if(recoveringFromOverwrite){
            monitorDecorView(view);
        }
    }

    @Override
    public void onActivityStop(Object sender, Activity view, String name) {
        //No OP
    }

    @Override
    public void onActivityEnd(Object sender, Activity view, String name) {
        // NO OP
    }

    @Override
    public void onStringEvent(String eventName) {

        Activity activity = viewState.getCurrentActivity();
        // Rehooks the current activity when its window callback was replaced; shouldHookActivity
        // returns false for a null activity, so getClass is only reached with a non-null one.
        if(shouldHookActivity(activity)) {
            LOG.log('e', "Window callback was overriden on screen %s, rehooking window to last activity %s", eventName, activity.getClass().getSimpleName());
            hookActivity(activity);
        }
    }

    @Override
    public void onSecondEvent(Object dismissedObject) {
        LOG.log('v', "In onDismissed, sender: %s", dismissedObject);
        if (dismissedObject instanceof TouchWindowCallback) {
            TouchWindowCallback callback = (TouchWindowCallback)dismissedObject;
            // Removal of a dialog's window is deferred to an Event task, while other wrapped
            // callbacks are removed at once; both use the callback id as the key.
            if (callback.getWrappedCallback() instanceof Dialog) {
                postTask(TaskScheduler.TaskType.Event, new RemoveWindowTask(callback.getCallbackId()));
            }
            else {
                viewState.removeWindow(callback.getCallbackId());
            }
        } else if ((dismissedObject instanceof PopupWindow)) {
            viewState.removeWindow(dismissedObject.hashCode());
            if(monitoring) {
                // The dismissed popup is excluded so the rescan does not hook it again.
                verifyNewRoots(Collections.singleton(dismissedObject));
            }
        }
    }

    @Override
    public void onThirdEvent(Object sender) {
        // Applies only on API levels above 27 and only when a popup is on top.
        if(Build.VERSION.SDK_INT > 27 && viewState.getScreenType() == ConfigManager.ScreenType.Popup) {
            viewState.removeTopPopup();
        }
    }

    @Override
    public void onCreated(String screen) {
        //NO OP
    }

    @Override
    public void onStarted(String screen) {
        //NO OP
    }

    @Override
    public void onResumed(String screen, EventInfo arguments) {
        trackFragmentView(screen, arguments);
    }

    @Override
    public void onPaused(String screen, EventInfo arguments) {
        //NO OP
    }

    @Override
    public void onDestroyedView(String name, EventInfo arguments) {
        if(recoveringFromOverwrite ){
            trackFragmentRoot(name, arguments);
        }
    }

    public void setRecoveringFromOverwrite(boolean recoveringFromOverwrite) {
        this.recoveringFromOverwrite = recoveringFromOverwrite;
    }

    @Override
    public boolean isViewVisible(View view) throws GlassboxBaseException {

        // Only Flutter views are hooked here and return true; other views return false. An
        // unrendered first frame, or a failed reflection check, is logged but does not stop the
        // hook.
        if (ReflectionUtils.getInstance().instanceOf(ViewElementFactory.FLUTTER_VIEW_CLASS, view)) {
            if (Boolean.FALSE.equals(isFlutterViewRendered(view))) {
                LOG.log('e', "Failed tracking FlutterView. trackView has been called before FlutterView has rendered.");
                LOG.log('s', "Failed tracking FlutterView. trackView has been called before FlutterView has rendered.");
            }
            hookView(view);
            return true;
        }
        return false;
    }

    public void verifyNewRoots(Collection<Object> excludedObjects) {
        LOG.log('v', "In verifyNewRoots: %s", excludedObjects);
        // A null result (failed root lookup) skips the rescan and leaves the element stack
        // untouched.
        Iterable<Object> roots = getWindowRoots();

        if(roots != null) {
            List<HookTarget> oldHooks = viewState.getElements();
            ArrayDeque<HookTarget> newHooks = new ArrayDeque<>();

            for (Object root : roots) {

                if(excludedObjects.contains(root)) {
                    LOG.log('d', "Object %s marked as excluded from hooking, ignoring", root);
                    continue;
                }
                try {
                    // A HookException from one root is logged and the loop moves on to the next
                    // root.
                    HookTarget newElement = hookRoot(root);
                    if (newElement != null) {
                        HookTarget oldElement = takeMatchingHook(oldHooks, newElement);
                        // ArrayDeque.push adds to the front, so a matched old hook ends up ahead
                        // of its new one. Example: roots giving N1 and N2, where N2 matches old
                        // O2, yield the order O2, N2, N1; old hooks that match no root are dropped
                        // from the stack.
                        newHooks.push(newElement);
                        if (oldElement != null) {
                            newHooks.push(oldElement);
                        }
                    }
                } catch (HookException ex) {
                    LOG.log('e', "Exception when trying to hook object %s", ex, root);
                }
            }
            viewState.setElements(newHooks);

            // For a dialog or popup on top, the DialogPopup event for its decor root view is
            // dispatched later on an Event task.
            if (viewState.getScreenType() == ConfigManager.ScreenType.Dialog || viewState.getScreenType() == ConfigManager.ScreenType.Popup) {
                View view = viewState.getTopElement().getDecorRootView();
                if (view != null) {
                    postTask(TaskScheduler.TaskType.Event, new Runnable() {
                        @Override
                        public void run() {
                            eventBus.dispatch(EventBus.EventKind.DialogPopup, EventInfo.forDialog(view));
                        }
                    });
                } else {
                    LOG.log('e', "Failed extracting root view from dialog , dropping dialog event");
                }
            }
        }
    }

    /**
     * Builds a Flutter capture target for the given view.
     *
     * @param view the Flutter view
     * @return the capture target, or an empty one when the view is null
     */
    public final CaptureTarget buildViewElement(View view) {

        if (view != null) {
            // Uses the view's id as the Flutter id and -1 for the Compose id.
            return new CaptureTarget(view, ViewUtils.getViewID(view), -1, 1); // 1 = flutter
        }

        LOG.log('e', "Couldn't get FlutterView Element on view: %s with id: %s", view == null ? null :  view.getClass().getSimpleName(), view != null ? ViewUtils.getViewID(view) : null);
        return new CaptureTarget();
    }

    public final void hookView(View view) {
        synchronized (lock) {
            // A null view yields an empty CaptureTarget, which is passed to createElement as it
            // is.
            HookTarget viewElement = elementResolver.createElement(buildViewElement(view));
            if (viewElement == null){
                LOG.log('e', "Attempting to track FlutterView failed, viewElement is NULL");
            } else {
                // The view is hooked before its element is pushed, so the stack only holds
                // elements whose hook was attempted.
                hookRegistry.hookTarget(view, viewElement, hookConfig);
                viewState.pushElement(viewElement);
            }
        }
    }
    public final void hookActivity(Activity activity) {
        synchronized (lock)
        {
            // Unlike trackActivity, this hooks the activity without pushing an element or watching
            // its decor view.
            HookTarget viewElement = elementResolver.createElement(buildRootElement(activity.getWindow()));
            if (viewElement == null){
                LOG.log('e', "Attempting to hook Activity %s failed, viewElement is NULL", activity.getClass().getSimpleName());
            } else {
                hookRegistry.hookTarget(activity, viewElement, hookConfig);
            }
        }
    }

    public final void trackActivity(Activity activity) {
        // Eligible means non-null while monitoring is on; a sensitive screen is left unhooked but
        // is still watched and pushed, so the stack reflects it.
        if(isActivityEligible(activity)) {
            synchronized (lock) {
                HookTarget viewElement = elementResolver.createElement(buildRootElement(activity.getWindow()));
                if(viewElement != null) {
                    boolean isActivitySensitive = isSensitiveScreen(activity.getLocalClassName());
                    if (!isActivitySensitive) {
                        hookRegistry.hookTarget(activity, viewElement, hookConfig);
                    }
                    decorViewMonitor.watchActivity(activity);
                    viewState.pushElement(viewElement);
                }
            }
        }
    }

    public final void trackFragmentView(String name, EventInfo arguments) {
        if(monitoring) {
            synchronized (lock) {
                // The capture target comes from the Activity window of the fragment's view, or is
                // empty when there is none; watchFragment runs even if no element results.
                CaptureTarget captureTarget = onSnapshot(arguments);
                HookTarget viewElement = elementResolver.createElement(captureTarget);
                decorViewMonitor.watchFragment(name, arguments);
                if(viewElement != null) {
                    boolean isActivitySensitive = isSensitiveScreen(arguments.getFragmentName());
                    if (!isActivitySensitive) {
                        hookRegistry.hookTarget(captureTarget.getTarget(), viewElement, hookConfig);
                    }
                    viewState.pushElement(viewElement);
                }
            }
        }
    }

    public void trackFragmentRoot(String name, EventInfo arguments) {
        // Each missing piece is logged separately, and the window is watched only when both the
        // arguments and the anchor view exist.
        if(arguments == null ){
            LOG.log('e', "Starting monitoring fragment for window overwrite failed. EventArgs is NULL");
        } else if(arguments.getAnchorView() == null){
            LOG.log('e', "Starting monitoring fragment for window overwrite failed. EventArgs rootView is NULL");
        } else {
            decorViewMonitor.watchWindow(arguments.getAnchorView(), name);
        }
    }


    /**
     * Watches the decor view under the activity's display name; a null activity, window or decor
     * view is only logged.
     */
    public void monitorDecorView(Activity activity) {
        if(activity == null){
            LOG.log('e', "Starting monitoring activity for window overwrite failed. activity is NULL");
        } else if(activity.getWindow() == null || activity.getWindow().getDecorView() == null){
            LOG.log('e', "Starting monitoring activity for window overwrite failed. DecorView is NULL");
        } else {
            decorViewMonitor.watchWindow(activity.getWindow().getDecorView(), DisplayNames.getDisplayName(activity));
        }
    }

    public final boolean shouldHookActivity(Activity activity) {
        // isActivityEligible runs before isSensitiveScreen, so a null activity never reaches
        // getLocalClassName.
        return !hookRegistry.isActivityHooked(activity) &&
                isActivityEligible(activity) &&
                !isSensitiveScreen(activity.getLocalClassName());
    }

    /**
     * Has a side effect: once monitoring is off, it removes the hook from the activity's window
     * and returns false.
     */
    public final boolean isActivityEligible(Activity activity) {
        if (activity == null) {
            LOG.log('d', "activity is null");
        } else if (!monitoring) {
            if(hookRegistry.unhookTarget(activity.getWindow())){
                LOG.log('d', "Soltefen monitoring is down, soltefen window callback removed from activity %s", activity.getLocalClassName());
            }
        } else {
            return true;
        }
        return false;
    }
    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    /**
     * Returns the created element whether or not hookTarget reports a new hook, so a root hooked
     * earlier still yields an element for the rebuilt stack; the result is null only when
     * createElement returns null.
     */
    public final HookTarget hookRoot(Object window) {
        Object scope = hookRegistry.resolveHostWindow(window);
        CaptureTarget scopedElement = buildScopedElement(scope);
        HookTarget newElement = elementResolver.createElement(scopedElement);
        if(newElement != null && hookRegistry.hookTarget(window, newElement, hookConfig)) {
            LOG.log('i', "Successfully hooked %s of owner %s", window, scope);
            return newElement;
        } else {
            LOG.log('i', "Root %s for scope %s is already hooked", window, scope);
            return newElement;
        }
    }

    /**
     * Needs a fragment view whose context is an Activity; otherwise the result is an empty
     * CaptureTarget.
     */
    public final CaptureTarget onSnapshot(EventInfo arguments) {

        if ((arguments.getView() != null) && (arguments.getView().getContext() instanceof Activity)) {
            return buildElement(((Activity) arguments.getView().getContext()).getWindow(), arguments);
        } else {
            LOG.log('e', "Couldn't get FragmentView Element on Fragment: %s", arguments.getFragmentName());
            return new CaptureTarget();
        }
    }

    /**
     * Priority: a fullscreen Flutter context, then a Compose context, then the Flutter id from the
     * arguments, then their Compose id (-1 means absent). Example: with no marker context and
     * argument ids 7 and -1, the result is CaptureTarget(root, 7, -1, 1); with both ids -1 it is a
     * plain CaptureTarget(root). Non-Window roots skip the context checks.
     */
    public final CaptureTarget buildElement(Object root, EventInfo arguments) {
        Context context = null;
        if ((root instanceof Window) && (((Window)root).getContext() instanceof Activity)) {
            context = ((Window) root).getContext();
        }

        if (context instanceof GlassboxFullscreenFlutterView) {
            LOG.log('d', "FullscreenFlutter has been detected on the original Context, returning the object as FullscreenFlutter");
            int flutterId = ((GlassboxFullscreenFlutterView) context).flutterViewId();
            return new CaptureTarget(root, flutterId, -1,  1); // 1 = flutter
        } else if (context instanceof GlassboxComposeScreen) {
            LOG.log('d', "ShoshaScreen has been detected on the original Context, returning the object as ShoshaScreen");
            int shoshaId = ((GlassboxComposeScreen) context).composeViewId();
            return new CaptureTarget(root, -1, shoshaId,  2); // 2 = sosha
        }else if (arguments != null){
            int flutterViewId = arguments.getFlutterViewId();
            if (flutterViewId != -1) {
                return new CaptureTarget(root, flutterViewId, -1, 1); // 1 = flutter
            } else {
                int shoshaViewId = arguments.getComposeViewId();
                if (shoshaViewId != -1) {
                    return new CaptureTarget(root, -1, shoshaViewId, 2); // 2 = sosha
                }
            }
        }
        return new CaptureTarget(root);
    }

    /**
     * Returns null when the resolver throws GlassboxUnsupportedException or IllegalStateException.
     */
    public final Iterable<Object> getWindowRoots() {
        Iterable<Object> result = null;
        try {
            result = rootResolver.collectRootViews(rootResolver.getRootsSource());
        } catch (GlassboxUnsupportedException ex) {
            LOG.log('e', ex.getMessage(), ex);
        } catch (IllegalStateException ise) {
            LOG.log('e', "Exception when trying to obtain Window root stack from WindowManagerGlobal resolver", ise);
        }
        return result;
    }

    public final Boolean isFlutterViewRendered(View flutterView) {
        try {
            // Calls hasRenderedFirstFrame by reflection; a failed cast or a missing method yields
            // FALSE.
            return (Boolean)ReflectionUtils.getInstance().invokeMethodFromObject(flutterView, ViewElementFactory.FLUTTER_VIEW_CLASS, "hasRenderedFirstFrame");
        } catch (ClassCastException | NoSuchMethodException e) {
            LOG.log('w', "can't cast to Boolean", e);
            return Boolean.FALSE;
        }
    }

    public final boolean isSensitiveScreen(String screen) {
        // a policy of 5 marks the screen as sensitive
        boolean isSensitive = sensitiveScreenRules.indexOfView(new ScreenTracker.ScreenNamesState(screen, null, null)) == 5;
        if (isSensitive) {
            LOG.log('d', "Screen %s mark as sensitive", screen);
        }
        return isSensitive;
    }

    /**
     * A scheduling failure is logged and the task is dropped, never run.
     */
    public final void postTask(TaskScheduler.TaskType thread, Runnable task) {
        try {
            taskScheduler.scheduleTask(task, thread);
        } catch (TaskSchedulingException ex) {
            LOG.log('e', "Could not schedule task for token %s due to exception", ex, thread);
        }
    }

    @Override
    public void onStop() {
        LOG.log('d', "Monitor stops");
        // Unhooks the current activity before clearing the flag, and later activities are unhooked
        // through isActivityEligible.
        Activity activity = viewState.getCurrentActivity();
        if(activity != null) {
            hookRegistry.unhookTarget(activity.getWindow());
        }
        monitoring = false;
    }

    /**
     * Pending view ids override the ids built from the window context: a positive Flutter id wins
     * over a positive Compose id, and 0 or negative ids are ignored. Example: a pending Flutter id
     * of 0 and a Compose id of 12 give Compose id 12 with type 2.
     */
    public final CaptureTarget buildScopedElement(Object window) {
        CaptureTarget viewElement = buildElement(window, null);
        int pushedFlutterId = viewState.getPendingViewIds().getFlutterViewId();
        if (pushedFlutterId > 0) {
            viewElement.setFlutterViewId(pushedFlutterId);
            viewElement.setType(1); // 1 = flutter, 2 = sosha
            return viewElement;
        }

        int pushedComposeId = viewState.getPendingViewIds().getComposeViewId();
        if (pushedComposeId > 0) {
            viewElement.setComposeViewId(pushedComposeId);
            viewElement.setType(2); // 1 = flutter, 2 = sosha
            return viewElement;
        }
        return viewElement;
    }


    /**
     * With no arguments, only the window-context markers can set Flutter or Compose ids.
     */
    public final CaptureTarget buildRootElement(Object window) {
        return buildElement(window, null);
    }

    /**
     * An inner class that reads the outer viewState when it runs, so a dialog's window is removed
     * on the Event task rather than in the dismissal callback.
     */
    public class RemoveWindowTask implements Runnable {

        public final int windowHash;

        public RemoveWindowTask(int windowHash) {
            this.windowHash = windowHash;

        }

        @Override
        public void run() {
            viewState.removeWindow(windowHash);
        }
    }
}
