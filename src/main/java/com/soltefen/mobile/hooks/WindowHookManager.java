/*
 * Installs and removes touch interception on activity windows, plain windows, popup windows and
 * popup decor views. For a window it replaces Window.Callback with a TouchWindowCallback that
 * wraps the previous callback and a touch handler from the InterceptorFactory, adds the shared
 * focus listener to the decor view, and attaches the popup and window listeners set beforehand. A
 * window counts as hooked exactly when its callback is a TouchWindowCallback, which prevents
 * double wrapping and lets unhookWindow restore the wrapped callback. Popups instead get a
 * TouchEventInterceptor wrapping any touch listener read by reflection. When fragmentHooksEnabled
 * is set, hooking an activity also registers fragment callbacks through FragmentHookDispatcher,
 * and unhooking its window removes them.
 */
package com.soltefen.mobile.hooks;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.agent.LifecycleListenerRegistry;
import com.soltefen.mobile.agent.LifecycleListeners.ObjectEventListener;
import com.soltefen.mobile.agent.LifecycleListeners.ObjectVisibilityListener;
import com.soltefen.mobile.window.EventRecorder;
import com.soltefen.mobile.window.InterceptorFactory;
import com.soltefen.mobile.window.TouchEventInterceptor;
import com.soltefen.mobile.window.TouchWindowCallback;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.ReflectionFactory;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WindowHookManager {

    public static final Logger logger = LogFactory.getLogger(WindowHookManager.class);

    public final ReflectionUtils reflectionUtils;
    public final ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    public final EventRecorder eventRecorder;
    public final InterceptorFactory interceptorFactory;
    public final boolean fragmentHooksEnabled;
    public final boolean useNativeFragments;
    /**
     * Read only inside hookWindow, so windows hooked before setWindowListener is called never
     * receive it.
     */
    public ObjectVisibilityListener windowListener;
    /**
     * Attached to each newly hooked window callback and handed to popup dismiss wrappers, both at
     * hook time, so it must be set before hooking to reach those targets.
     */
    public ObjectEventListener popupListener;


    public WindowHookManager(InterceptorFactory interceptorFactory,
                             ViewTreeObserver.OnGlobalFocusChangeListener focusListener,
                             EventRecorder eventRecorder, boolean fragmentHooksEnabled) {
        // Defaults to the shared ReflectionUtils.getInstance() and to useNativeFragments true.
        this(interceptorFactory, ReflectionUtils.getInstance(), focusListener, eventRecorder, fragmentHooksEnabled, true);
    }

    public WindowHookManager(InterceptorFactory interceptorFactory,
                             ReflectionUtils reflectionUtils,
                             ViewTreeObserver.OnGlobalFocusChangeListener focusListener,
                             EventRecorder eventRecorder, boolean fragmentHooksEnabled) {
        // useNativeFragments defaults to true.
        this(interceptorFactory, reflectionUtils, focusListener, eventRecorder, fragmentHooksEnabled, true);
    }

    public WindowHookManager(InterceptorFactory interceptorFactory,
                             ReflectionUtils reflectionUtils,
                             ViewTreeObserver.OnGlobalFocusChangeListener focusListener,
                             EventRecorder eventRecorder, boolean fragmentHooksEnabled,  boolean useNativeFragments) {
        this.interceptorFactory = interceptorFactory;
        this.reflectionUtils = reflectionUtils;
        this.focusListener = focusListener;
        this.eventRecorder = eventRecorder;
        this.fragmentHooksEnabled = fragmentHooksEnabled;
        this.useNativeFragments = useNativeFragments;
    }

    public static boolean isPopupDecorView(Object object) {
        // Only the simple name is compared, so a class named PopupDecorView in any package
        // matches; null gives false.
        return object != null && object.getClass().getSimpleName().equals("PopupDecorView");
    }

    /**
     * Returns the first child on API 29 and above when the group has children, otherwise the group itself.
     *
     * @param decorView the view group taken from the pop-up's decor view
     * @return the view to attach the touch listener to
     */
    public final View resolveRootView(ViewGroup decorView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasChildren(decorView)) {
            return decorView.getChildAt(0);
        }
        return decorView;
    }

    /**
     * Resolves the host to report: an activity's window, or the dialog behind a window's callback.
     */
    public Object resolveHostWindow(Object host) {
        if (host instanceof Activity) {
            return ((Activity)host).getWindow();
        } else if (host instanceof Window) {
            /*
            resolve relevant dialog window, to the collected screen element
             */
            Window.Callback callback = ((Window) host).getCallback();

            Object dialog = null;
            if (callback instanceof Dialog) {
                dialog = callback;
            } else {
                // A callback that is not a Dialog is passed to ReflectionFactory.unwrapCallback,
                // and the result is tested for Dialog below.
                dialog = ReflectionFactory.unwrapCallback(callback);
            }

            // Candidates are tried in order: the callback, its unwrapped value, then, when the
            // callback is a TouchWindowCallback, its wrapped callback and that callback's
            // unwrapped value. The first Dialog found becomes the host; if none is found, the
            // Window itself is returned.
            if (dialog instanceof Dialog) {
                host = dialog;
            } else if (callback instanceof TouchWindowCallback) {
                // look behind our own callback wrapper
                callback = ((TouchWindowCallback) callback).getWrappedCallback();

                if (callback instanceof Dialog) {
                    host = callback;
                } else {
                    dialog = ReflectionFactory.unwrapCallback(callback);

                    if (dialog instanceof Dialog) {
                        host = dialog;
                    }
                }
            }
        }
        // Any other type, including null, is returned unchanged.
        return host;
    }

    public final void logHooking(Window window, String debugName) {
        Object callBack = window.getCallback();
        logger.log('d', "Hooking window [Window:%s; debugName:%s; callBack:%s]", window, debugName, callBack);
    }

    /**
     * The TouchWindowCallback captures window.getCallback() before setCallback replaces it, which
     * is how unhookWindow can put the original back. No hooked check is made here, so every caller
     * tests isWindowHooked first; otherwise a second call would wrap the existing
     * TouchWindowCallback.
     */
    public final void hookWindow(Window window, String debugName, ViewInfo viewInfo) {
        if (logger.isDebugEnabled()) {
            logHooking(window, debugName);
        }
        View decorView = window.getDecorView();
        if (decorView != null) {
            // The same focusListener instance goes onto every hooked decor view and is removed
            // again in unhookWindow.
            decorView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        }

        TouchWindowCallback touchWindowCallback = new TouchWindowCallback(window.getCallback(),
                interceptorFactory.createTouchHandler(window.getContext(), viewInfo), debugName, window.hashCode(), eventRecorder);
        logger.log('d', "creating new WindowEventInterceptor hash = %s ",
                touchWindowCallback.hashCode());

        if (popupListener != null) {
            touchWindowCallback.addLifecycleListener(popupListener);
        }

        if (windowListener != null) {
            touchWindowCallback.addKeyListener(windowListener);
        }

        window.setCallback(touchWindowCallback);

        if (logger.isDebugEnabled()) {
            logger.logViewHierarchy(viewInfo.getDecorRootView());
        }
    }

    public void setWindowListener(ObjectVisibilityListener windowListener) {
        this.windowListener = windowListener;
    }

    public void setPopupListener(ObjectEventListener popupListener) {
        this.popupListener = popupListener;
    }

    /**
     * Validation only: when contentElement is null it throws HookException rather than returning
     * false, so hookViewTouch and hookPopupWindow abort with an exception.
     */
    public final void checkPopupContent(Object popupWindow, View contentElement) {
        logger.log('d', "about to hook popup window %s", popupWindow);
        if (logger.isDebugEnabled()) {
            logger.logClassHierarchy(popupWindow.getClass());
        }
        if (contentElement == null) {
            throw new HookException(String.format("Popup window %s does not have content view, can't set touch listener", popupWindow));
        }
    }

    public boolean isActivityHooked(Activity activity) {
        // A null activity gives false; otherwise this is the same callback-type test as
        // isWindowHooked.
        return activity != null && isWindowHooked(activity.getWindow());
    }

    /**
     * Returns false without changes when the window already has a TouchWindowCallback. Fragment
     * hooks are registered before the window is wrapped and their result is ignored, so a failed
     * fragment registration still hooks the window.
     */
    public final boolean hookActivity(Activity activity, ViewInfo viewInfo, LifecycleListenerRegistry fragmentCoordinator) {
        logger.log('d', "hookActivity : %s", activity.getLocalClassName());
        Window window = activity.getWindow();
        if (isWindowHooked(window)) {
            logger.log('w', "Soltefen callback already set, Skipping setting window callback for activity %s", activity.getLocalClassName());
            return false;
        }
        if (fragmentHooksEnabled) {
            // Arguments match FragmentHookDispatcher.registerHooks(activity, registry,
            // shouldHookNative), so useNativeFragments decides whether androidx fragments are
            // hooked.
            ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(FragmentHookDispatcher.class, activity, fragmentCoordinator, useNativeFragments);
        }
        hookWindow(window, activity.getLocalClassName(), viewInfo);
        return true;
    }

    /**
     * View has no public getter for its touch listener, so the current one is read from the
     * internal mListenerInfo.mOnTouchListener fields and wrapped in a TouchEventInterceptor; with
     * no ListenerInfo the interceptor wraps null. Always returns true and makes no already-hooked
     * check.
     */
    public final boolean hookViewTouch(View view, ViewInfo viewInfo) {
        // viewInfo.getDecorRootView() must be non-null or HookException is thrown, even though the
        // view argument is what gets hooked.
        checkPopupContent(view, viewInfo.getDecorRootView());

        Object listenerInfo = reflectionUtils.getFieldFromObject(view, View.class.getName(), "mListenerInfo");
        View.OnTouchListener listener = null;
        if (listenerInfo != null) {
            listener = (View.OnTouchListener)
                    reflectionUtils.getFieldFromObject(listenerInfo, listenerInfo.getClass().getName(), "mOnTouchListener");
        }

        view.setOnTouchListener(new TouchEventInterceptor(
                interceptorFactory.createTouchHandler(view.getContext(), viewInfo), listener));
        return true;
    }

    public final boolean isWindowHooked(Window window) {
        if (window != null) {
            logger.log('d', "isWindowHooked: (before setting WindowEventInterceptor), current callback = %s ", window.getCallback());

        }
        // This instanceof test is the one hooked marker shared by hookActivity, hookTarget,
        // hookWindowOfView and unhookWindow.
        return window != null && window.getCallback() instanceof TouchWindowCallback;
    }

    public final boolean hookPopupWindow(PopupWindow window, ViewInfo viewInfo) {
        View contentView = viewInfo.getDecorRootView();
        checkPopupContent(window, contentView);
        // PopupWindow's private mTouchInterceptor serves two purposes: it shows a prior hook when
        // it is already a TouchEventInterceptor, and an existing interceptor is kept wrapped
        // inside the new one.
        View.OnTouchListener listener = (View.OnTouchListener) reflectionUtils.getFieldFromObject(window, PopupWindow.class.getName(), "mTouchInterceptor");
        if (listener instanceof TouchEventInterceptor) {
            logger.log('d', "Popup window %s already hooked", window);
            return false;
        }
        if (listener == null) {
            logger.log('d', "Popup window %s does not have an on touch listener", window);
        } else {
            logger.log('d', "Wrapping popup window touch listener %s", listener);
        }
        window.setTouchInterceptor(new TouchEventInterceptor(interceptorFactory.createTouchHandler(contentView.getContext(), viewInfo), listener));
        // On API 27 (O_MR1) and below, the dismiss listener is also wrapped in a
        // PopupDismissListener carrying popupListener, unless it already is one; newer versions
        // get no dismiss wrapper here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            PopupWindow.OnDismissListener dismissListener = (PopupWindow.OnDismissListener) reflectionUtils.getFieldFromObject(window, PopupWindow.class.getName(), "mOnDismissListener");
            if (!(dismissListener instanceof PopupDismissListener)) {
                window.setOnDismissListener(new PopupDismissListener(window, dismissListener, popupListener));
            }
            if (dismissListener == null) {
                logger.log('d', "Popup window %s does not have dismiss listener", window);
            } else {
                logger.log('d', "wrapping popup window dismiss listener %s", dismissListener);
            }
        }
        return true;
    }

    /**
     * Dispatches on element type in a fixed order. A View whose viewInfo type name is
     * FlutterActivity hooks its enclosing window; after that come Activity, unhooked Window,
     * PopupWindow and popup decor view. Anything else, including an already hooked Window, returns
     * false.
     */
    public boolean hookTarget(Object element, ViewInfo viewInfo, LifecycleListenerRegistry fragmentCoordinator) {
        if (element instanceof View && "FlutterActivity".equals(viewInfo.getTypeName())) {
            return hookWindowOfView((View) element, viewInfo);
        }
        if (element instanceof Activity) {
            logger.log('d', "About to hook activity %s", ((Activity) element).getLocalClassName());
            return hookActivity((Activity) element, viewInfo, fragmentCoordinator);
        }
        if (element instanceof Window && !isWindowHooked((Window) element)) {
            logger.log('d', "About to hook window %s", element);
            Object callback = ((Window) element).getCallback();
            hookWindow((Window) element, (callback !=null) ? callback.getClass().getSimpleName() : "", viewInfo);
            return true;
        }
        if (element instanceof PopupWindow) {
            return hookPopupWindow((PopupWindow) element, viewInfo);
        }
        // popup decor view reached directly, hook the touch of its content
        if (isPopupDecorView(element)) {
            View view = getPopupContentView(element);
            if (view == null) {
                return false;
            }
            return hookViewTouch(view, viewInfo);
        }
        return false;
    }

    /**
     * The object must be a ViewGroup or the cast throws. An empty decor view returns null;
     * otherwise the first child is returned, and when that child is a group, resolveRootView goes
     * one level deeper on API 29 and above: decor → content group with children → that group's
     * first child.
     */
    public final View getPopupContentView(Object s) {
        ViewGroup decorView = (ViewGroup) s;
        if (hasChildren(decorView)) {
            View content = decorView.getChildAt(0);
            return content instanceof ViewGroup ? resolveRootView((ViewGroup) content) : content;
        }

        return null;
    }

    /**
     * Accumalate all potential activities that can be host's of the view targeted for hooking
     *
     * @param window given window
     * @return collection of owner activities that hold the window
     */
    public Collection<Activity> getOwnerActivities(Window window) {
        if (window == null) {
            return Collections.emptyList();
        }

        // A set, so an activity that is both the window's context and the dialog's owner appears
        // once.
        Set<Activity> activities = new HashSet<>();

        if (window.getContext() instanceof Activity) {
            activities.add(((Activity) window.getContext()));
        }
        // Only a callback that is itself a Dialog counts; a TouchWindowCallback wrapping a dialog
        // is not looked through.
        if (window.getCallback() instanceof Dialog) {
            Activity dialogOwnerActivity = ((Dialog) window.getCallback()).getOwnerActivity();
            if (dialogOwnerActivity != null) {
                activities.add(dialogOwnerActivity);
            }
        }

        return activities;
    }

    /**
     * Finds the window holding the view via ViewUtils and hooks it under the view's full class
     * name; returns false when that window is already hooked.
     */
    public final boolean hookWindowOfView(View flutterWindow, ViewInfo viewInfo) {
        Window window = ViewUtils.getWindowFromView(flutterWindow);
        if (isWindowHooked(window)) {
            return false;
        }
        hookWindow(window, flutterWindow.getClass().getName(), viewInfo);
        return true;
    }

    public final boolean hasChildren(ViewGroup popUpRootView) {
        return popUpRootView.getChildCount() > 0;
    }

    /**
     * Returns false without changes if the window is not hooked. Otherwise fragment hooks are
     * removed first, only when the context is an Activity, then the original callback is restored
     * and the focus listener is removed.
     */
    public final boolean unhookWindow(Window window) {
        if (isWindowHooked(window)) {
            if (fragmentHooksEnabled && window.getContext() instanceof Activity) {
                // Arguments match FragmentHookDispatcher.unregisterHooks(activity,
                // shouldHookNative).
                ReflectionUtils.invokeStaticMethodFromDeclaredClassByNumberOfParams(FragmentHookDispatcher.class, window.getContext(), useNativeFragments);
            }
            // Restores the callback this TouchWindowCallback wrapped. If another wrapper replaced
            // it afterwards, isWindowHooked is already false and nothing is restored.
            window.setCallback(((TouchWindowCallback) window.getCallback()).getWrappedCallback());
            if (window.getDecorView() != null) {
                window.getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
            }
            return true;
        }
        return false;
    }

    public boolean unhookTarget(Object element) {
        // Only windows can be unhooked here; activities, popups and views return false.
        return element instanceof Window && unhookWindow((Window) element);
    }
}
