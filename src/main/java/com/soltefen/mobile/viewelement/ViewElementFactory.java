/*
 * Turns a captured object into a HookTarget that can draw itself onto a masking canvas session.
 * The object may be a window, popup window, Flutter view, dialog or popup decor view.
 * createElement dispatches on the object's runtime type and returns null when nothing matches.
 * createWindowElement picks a Compose element, then a Flutter element, then a plain activity
 * element. Every element holds its window or view weakly, so getters return null once it is
 * collected. equals and hashCode depend on the window or view given at construction. dispatchEvent
 * draws, and dispatchEventForView also reports through its callback.
 */
package com.soltefen.mobile.viewelement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.hooks.HookTarget;
import com.soltefen.mobile.hooks.WindowHookManager;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.masking.MaskingCanvasManager;
import com.soltefen.mobile.masking.FlutterViewCapture;
import com.soltefen.mobile.masking.PluginViewFetcher;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.CaptureTarget;
import com.soltefen.mobile.session.StringBuilders;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.util.OutcomeCallback;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Creates the {@link HookTarget} view elements for windows, dialogs, popups and Flutter views.
 **/
public class ViewElementFactory {

    /**
     * Placeholder target that matches nothing, has no activity, window or views, and draws
     * nothing.
     */
    public static class NullViewElement implements HookTarget {

        @Override
        public boolean matches(HookTarget other) {
            return false;
        }

        @Override
        public String getTypeName() {
            return "NULLABLE";
        }

        @Override
        public Activity getActivity() {
            return null;
        }

        @Override
        public boolean isAttached() {
            return false;
           }

        @Override
        public boolean isDialog() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public View getDecorRootView() {
            return null;
        }

        @Override
        public boolean isHooked() {
            return false;
        }

        @Override
        public View getFocusedView() {
            return null;
        }

        @Override
        public View getContentView() {
            return null;
        }

        @Override
        public Object getHost() {
            return null;
        }

        @Override
        public Rect getBounds() {
            // getDecorRootView is always null here, so the result is whatever
            // ViewUtils.getVisibleBounds gives for null.
            return ViewUtils.getVisibleBounds(getDecorRootView());
        }

        @Override
        public boolean isVisibleOnScreen() {
            return true;
        }

        @Override
        public ConfigManager.ScreenType getHookState() {
            return ConfigManager.ScreenType.Unknown;
        }

        @Override
        public void dispatchEvent(MaskingCanvasManager.CanvasSession c, EventInfo e) {

        }

        @Override
        public void dispatchEventForView(MaskingCanvasManager.CanvasSession c, EventInfo e, OutcomeCallback<View> viewPassedCallback) {
            if (null != viewPassedCallback){
                // The false flag tells the caller no root view was available, which the other
                // elements report only when their root view is gone.
                viewPassedCallback.onResult(null,false,null);
            }
        }

        @Override
        public String toString() {
            return "NullableViewElement";
        }
    }

    /**
     * Element for an activity or other plain window. Its maskFilter is shared with the factory and
     * may be null, in which case no masking rects are drawn.
     */
    public static class ActivityViewElement implements HookTarget {

        /**
         * Captured once at construction, with -1 for a null window, so hashCode stays stable after
         * the window is collected.
         */
        public final int windowHash;
        public final WeakReference<Window> windowRef;
        public static Handler mainHandler;
        public final PluginViewFetcher maskFilter;

        public ActivityViewElement() {
            // A null window gives an element whose getters all return null and whose hash is -1.
            this(null, null);
        }

        public ActivityViewElement(Window window, PluginViewFetcher maskFilter) {
            windowRef = new WeakReference<>(window);
            windowHash = null != window ? window.hashCode() : -1;
            this.maskFilter = maskFilter;
        }

        @Override
        public boolean matches(HookTarget other) {
            // Always false. Only FlutterViewElement overrides this with an activity comparison.
            return false;
        }

        @Override
        public String getTypeName() {
            return "Activity";
        }

        @Override
        public Activity getActivity() {
            Window window = windowRef.get();
            Context context;
            // The window's context must itself be an Activity. A wrapped context gives null,
            // because no unwrapping is done here.
            if (null != window && (context = window.getContext()) instanceof Activity) {
                return (Activity) context;
            }
            return null;
        }

        @Override
        public boolean isAttached() {
            // Attached simply means the window is still reachable through the weak reference.
            return null != getDecorRootView();
        }

        @Override
        public boolean isDialog() {
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (null == obj || getClass() != obj.getClass()) {
                return false;
            }
            // Two elements are equal when their windows are equal, or when both windows are gone.
            // The getClass check keeps a ComposeViewElement and an ActivityViewElement on the same
            // window unequal, although both hash to the same windowHash.
            final Window thisWindow = windowRef.get();
            final Window otherWindow = ((ActivityViewElement) obj).windowRef.get();
            if (null != thisWindow) {
                return thisWindow.equals(otherWindow);
            }
            if (null == otherWindow)
                return true;
            return false;
        }

        @Override
        public boolean isEnabled() {
            Window window = windowRef.get();
            // True only for floating windows. dispatchEvent uses it to draw just the visible part
            // rather than the whole view.
            return null != window && window.isFloating();
        }

        @Override
        public View getDecorRootView() {
            Window window = windowRef.get();
            if (null != window) {
                return window.getDecorView().getRootView();
            }
            return null;
        }

        @Override
        public boolean isHooked() {
            return false;
        }

        @Override
        public int hashCode() {
            // Uses the hash stored at construction, so it matches equals only while the window is
            // alive or when both windows are gone.
            return windowHash;
        }

        @Override
        public View getFocusedView() {
            Window window = windowRef.get();
            if (null != window) {
                return window.getCurrentFocus();
            }
            return null;
        }

        @Override
        public View getContentView() {
            // Subclasses override this, and the plain element has no separate content view.
            return null;
        }

        @Override
        public Object getHost() {
            return windowRef.get();
        }

        @Override
        public Rect getBounds() {
            return ViewUtils.getVisibleBounds(getDecorRootView());
        }

        @Override
        public boolean isVisibleOnScreen() {
            return true;
        }

        @Override
        public ConfigManager.ScreenType getHookState() {
            final Object host = getHost();
            // Example: a floating window gives FloatingWindow. A collected window makes the host
            // null, and that case gives Activity.
            if (host instanceof Window && ((Window)host).isFloating()) {
                return ConfigManager.ScreenType.FloatingWindow;
            }
            return ConfigManager.ScreenType.Activity;
        }

        @Override
        public void dispatchEvent(MaskingCanvasManager.CanvasSession c, EventInfo e) {
            // Drawing is skipped once the window is gone. The masking rects are drawn after the
            // view so they lie on top of it, and only when the filter's engine is attached.
            View view = getDecorRootView();
            if (null != view) {
                if (isEnabled()) {
                    c.drawVisibleView(view);
                } else {
                    c.drawView(view);
                }

                if(maskFilter != null && maskFilter.isEngineAttached()) {
                    List<Rect> maskedZones = maskFilter.getMaskingRects(e);
                    if(maskedZones != null) {
                        c.drawRects(maskedZones);
                    }
                }
            }
        }

        @Override
        public void dispatchEventForView(MaskingCanvasManager.CanvasSession c, EventInfo e, OutcomeCallback<View> viewPassedCallback) {
            // Draws first, then reports true when the root view still exists.
            dispatchEvent(c,e);
            if (null != viewPassedCallback) {
                viewPassedCallback.onResult(null, null != getDecorRootView(),null);
            }
        }

        @Override
        public String toString() {
            Window window = windowRef.get();
            if (null == window) {
                return "NULL Window Activity";
            }

            Context context = window.getContext();
            if (context instanceof Activity) {
                // Names the activity by its local class name. Other contexts fall back to the
                // class name followed by the window's own string form.
                return String.format("Activity window %s", ((Activity) context).getLocalClassName());
            }

            return getClass().getSimpleName() + window;
        }

    }

    /**
     * Activity element that first resolves one particular view, either by id or as the content
     * view. Drawing goes ahead only if that view can be found.
     */
    public static class ComposeViewElement extends ActivityViewElement {
        public static final Logger logger = LogFactory.getLogger(ComposeViewElement.class);
        public WeakReference<View> viewRef;
        /**
         * An id of -1 or lower means no id was given and the content-view fallback is used.
         * resolveExternalView compares it unboxed.
         */
        public final Integer viewId;

        public ComposeViewElement(Window window, PluginViewFetcher maskFilter, Integer viewId) {
            super(window, maskFilter);
            this.viewId = viewId;
            // Resolved with a null EventInfo, so no error attributes are recorded during
            // construction.
            viewRef = resolveExternalView(null);
        }

        /**
         * Each failed step puts a "Handler Error" attribute on eventInfo when one is given.
         * Example: viewId -1 records "viewId was not set", then tries the content view, and
         * records a second message if that is also missing.
         */
        public final WeakReference<View> resolveExternalView(EventInfo eventInfo) {
            View view = null;
            // A view id was provided: look the view up by id
            if (viewId > -1) {
                logger.log('d',"attempting to fetch the id provided to fetch ExternalPluginView from activity");
                // The decor root may be gone once the window is collected, and in that case the
                // view stays null.
                if(getDecorRootView() != null){
                    view = getDecorRootView().findViewById(viewId);
                }
                if(view == null && eventInfo != null){
                    eventInfo.putAttribute("Handler Error","ExternalPluginView findViewById did not find composeViewId");
                }
                return new WeakReference<>(view);
            // No view id: fall back to the content view
            } else {
                if(eventInfo != null){
                    eventInfo.putAttribute("Handler Error","ExternalPluginView viewId was not set");
                }
                view = ViewUtils.getContentIdViewIfExists(getDecorRootView());
                if(view == null && eventInfo != null){
                    eventInfo.putAttribute("Handler Error","ExternalPluginView ContentIdView was not found");
                }
                return new WeakReference<>(view);
            }
        }

        /** A reference to the {@link View} object is retrieved on the decor view. */
        @Override
        public void dispatchEvent(MaskingCanvasManager.CanvasSession canvas, EventInfo eventInfo) {
            // The view resolved here is used only for this call and is not stored back into
            // viewRef. The lookup therefore repeats on every dispatch while the cached view is
            // gone.
            WeakReference<View> safeRef = viewRef;
            View attachedView = safeRef.get();
            if (null == attachedView) {
                attachedView = resolveExternalView(eventInfo).get();
            }
            if(attachedView == null){
                logger.log('e',"couldn't retrieve ExternalPluginView from RootView, painting ExternalPluginView failed! Terminating the action");
                if(eventInfo != null){
                    eventInfo.putAttribute("Handler Error","couldn't retrieve ExternalPluginView from RootView, painting ExternalPluginView failed! Terminating the action");
                }
                return;
            }
            logger.log('d',"ExternalPluginView has been retrieved from RootView succesfully %s",attachedView);
            // The parent draws the whole decor root with masking, not only the resolved view,
            // which serves here as a precondition.
            super.dispatchEvent(canvas, eventInfo);
        }

        @Override
        public String getTypeName() {
            return "ComposeActivity";
        }

        @Override
        public View getContentView() {
            // Returns the view resolved at construction, which may be null or collected.
            return viewRef.get();
        }
    }

    /**
     * Activity element whose drawing is handed to the FlutterViewCapture helper. It passes null to
     * the parent as mask filter, so the parent's masking path does not apply.
     */
    public static class FlutterViewElement extends ActivityViewElement {
        public static final Logger logger = LogFactory.getLogger(FlutterViewElement.class);
        public final WeakReference<View> flutterViewRef;
        public final FlutterViewCapture flutterSettings;

        public FlutterViewElement(Window window, Integer flutterFragmentId, View contentView, FlutterViewCapture mSettings) {
            // A null class name is passed, and the given view is used directly so no lookup is
            // needed.
            this(window, null, flutterFragmentId, contentView, mSettings);
        }

        /**
         * Resolves the Android view that hosts the Flutter content and keeps it in {@link FlutterViewElement#flutterViewRef}.
         */
        public FlutterViewElement(Window window, String flutterActivityClassName, Integer flutterFragmentId, View tree, FlutterViewCapture mSettings) {
            super(window, null);
            // Uses the parameter rather than the field, because flutterSettings is assigned only
            // on the next line.
            this.flutterViewRef = resolveFlutterView(mSettings, tree, flutterFragmentId);
            flutterSettings = mSettings;
        }

        public FlutterViewElement(Window window, String flutterActivityClassName, Integer flutterFragmentId, FlutterViewCapture mSettings) {
            this(window, flutterActivityClassName, flutterFragmentId, null, mSettings);
        }

        /**
         * Finds the Flutter host view by id, through the capture helper, among the content view's children
         * or by a recursive search for {@link ViewElementFactory#FLUTTER_VIEW_CLASS}.
         */
        public final WeakReference<View> resolveFlutterView(FlutterViewCapture flutter, View tree, Integer flutterFragmentId) {
            // The first lookup that finds a view wins, and an id of -1 skips the id lookup. Every
            // fallback reads the decor root of the window.
            if (tree == null && flutterFragmentId != -1) {
                tree = getDecorRootView().findViewById(flutterFragmentId);
            }
            if (tree == null && flutter != null) {
                tree = flutter.findFlutterView();
            }
            if (tree == null) {
                ViewGroup parent = ViewUtils.getContentView(getDecorRootView());
                // Only the direct children are scanned, and the first one that is a FlutterView by
                // class name is taken.
                if (parent.getChildCount()>0){
                    for (int i = 0; i < parent.getChildCount();i++){
                        if (ReflectionUtils.getInstance().instanceOf(ViewElementFactory.FLUTTER_VIEW_CLASS,parent.getChildAt(i))){
                            tree = parent.getChildAt(i);
                            break;
                        }
                    }
                }
            }
            if (null == tree) {
                // Last resort: a type search under the content view, limited to MAX_SEARCH_DEPTH
                // levels.
                tree = ViewUtils.getViewByTypeRecursively(ViewUtils.getContentView(getDecorRootView()),ViewElementFactory.FLUTTER_VIEW_CLASS, MAX_SEARCH_DEPTH);
            }
            return new WeakReference<>(tree);
        }

        @Override
        public void dispatchEvent(MaskingCanvasManager.CanvasSession c, EventInfo e) {
            // No callback is passed, so nothing is reported back.
            dispatchEventForView(c, e, null);
        }

        @Override
        public void dispatchEventForView(MaskingCanvasManager.CanvasSession c, EventInfo e, OutcomeCallback<View> viewPassedCallback) {
            View tree = getDecorRootView();
            // When the window is gone, the event is marked verified and nothing is drawn. The
            // callback is not invoked in this case.
            if (null == tree) {
                e.setVerified(true);
                return;
            }
            // Catching Throwable keeps any failure in the Flutter capture from escaping. The
            // message is instead recorded as a Flutter_Error attribute and logged at level 's'.
            try {
                drawFlutterView(c, viewPassedCallback, e);
            } catch (Throwable flutterRecordError) {
                e.putAttribute("Flutter_Error", StringBuilders.create("Failed drawing Flutter window view element ").append(flutterRecordError.getMessage())
                        .toString());
                logger.log('s', "Failed drawing Flutter window view element",flutterRecordError);
            }
        }

        public final void drawFlutterView(MaskingCanvasManager.CanvasSession canvas, OutcomeCallback<View> viewPassedCallback, EventInfo eventInfo) {
            // The callback and event go straight to the capture helper, which decides what to
            // report.
            flutterSettings.recordFlutterTree(canvas, viewPassedCallback, eventInfo);
        }

        @Override
        public String getTypeName() {
            return FLUTTER_ACTIVITY;
        }

        @Override
        public boolean isAttached() {
            final View rootView = getDecorRootView();
            final View f = flutterViewRef.get();
            // Attached only while the resolved Flutter view still sits in this window's hierarchy,
            // that is, while its root view is this window's decor root.
            return null != f && null != rootView && f.getRootView() == rootView;
        }

        @Override
        public boolean isDialog() {
            // True whenever a Flutter host view was resolved and is still reachable.
            return flutterViewRef.get() != null;
        }

        @Override
        public View getContentView() {
            return flutterViewRef.get();
        }

        @Override
        public Rect getBounds() {
            return ViewUtils.getVisibleBounds(flutterViewRef.get());
        }

        @Override
        public boolean matches(HookTarget other) {
            // True for another element of the same activity that is not equal to this one.
            // Example: a DialogViewElement whose container window belongs to the same activity
            // matches, because equals also compares classes.
            return null != other && null != other.getActivity() && null != getActivity() && !equals(other) && getActivity().equals(other.getActivity());
        }

        @Override
        public boolean isHooked() {
            // Unlike the other elements, this one always reports itself as hooked.
            return true;
        }

        @Override
        public String toString() {
            return StringBuilders.create( "Flutter: ").append(super.toString()).toString();
        }
    }

    /**
     * Element for a dialog's window. It draws the window over a dimmed canvas, then adds masking
     * rects when the shared filter's engine is attached.
     */
    public static class DialogViewElement implements HookTarget {

        public final int windowHash;
        public final WeakReference<Window> windowRef;
        public final Logger logger = LogFactory.getLogger(DialogViewElement.class);

        public final PluginViewFetcher maskFilter;
        public WeakReference<View> rootViewRef = null;

        public DialogViewElement() {
            this(null, null);
        }

        public DialogViewElement(Window window, PluginViewFetcher maskFilter) {
            windowRef = new WeakReference<>(window);
            // Same scheme as ActivityViewElement: the hash is fixed at construction, with -1 for a
            // null window.
            windowHash = null != window ? window.hashCode() : -1;
            this.maskFilter = maskFilter;
        }

        @Override
        public boolean matches(HookTarget other) {
            return false;
        }

        @Override
        public String getTypeName() {
            return "Dialog";
        }

        @Override
        public Activity getActivity() {
            Window window = windowRef.get();
            if (null != window) {
                // Only the window's own context and its container's context are checked, without
                // unwrapping ContextWrapper.
                if (window.getContext() instanceof Activity) {
                    return (Activity) window.getContext();
                }
                // Otherwise use the activity of the container window
                if (null != window.getContainer() && window.getContainer().getContext() instanceof Activity) {
                    window = window.getContainer();
                    return (Activity) window.getContext();
                }
            }
            return null;
        }

        @Override
        public boolean isAttached() {
            return null != getDecorRootView();
        }

        @Override
        public boolean isDialog() {
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (null == obj || getClass() != obj.getClass()) {
                return false;
            }
            final Window otherWindow = ((DialogViewElement) obj).windowRef.get();
            final Window thisWindow = windowRef.get();
            if (null != thisWindow) {
                return thisWindow.equals(otherWindow);
            }
            if (null == otherWindow)
                return true;
            return false;
        }

        @Override
        public boolean isEnabled() {
            // Always true, unlike ActivityViewElement, which limits this to floating windows.
            return true;
        }

        @Override
        public View getDecorRootView() {
            Window window = windowRef.get();
            // Both the window and its decor view are checked before the root view is read.
            if (null != window && null != window.getDecorView()) {
                return window.getDecorView().getRootView();
            }

            return null;
        }

        @Override
        public boolean isHooked() {
            return false;
        }

        @Override
        public int hashCode() {
            return windowHash;
        }

        @Override
        public View getFocusedView() {
            Window window = windowRef.get();
            if (null != window) {
                return window.getCurrentFocus();
            }
            return null;
        }

        @Override
        public View getContentView() {
            // Looks up the content view under the decor root, and is null when the window is gone.
            return ViewUtils.getContentIdViewIfExists(getDecorRootView());
        }

        @Override
        public Object getHost() {
            return windowRef.get();
        }

        @Override
        public Rect getBounds() {
            return ViewUtils.getVisibleBounds(getDecorRootView());
        }

        @Override
        public boolean isVisibleOnScreen() {
            // Unlike the activity element, visibility is actually checked on the decor root.
            return ViewUtils.isViewVisible(getDecorRootView());
        }

        @Override
        public ConfigManager.ScreenType getHookState() {
            return ConfigManager.ScreenType.Dialog;
        }

        @Override
        public void dispatchEvent(MaskingCanvasManager.CanvasSession c, EventInfo e) {
            View view = getDecorRootView();
            if( null != view ) {
                try {
                    Window w = windowRef.get();
                    // The window's dimAmount is applied as canvas alpha before the dialog is
                    // drawn. Any failure here is only logged, and drawing continues without the
                    // dim.
                    if( null != w && null != w.getAttributes() ) {
                        c.applyAlpha(w.getAttributes().dimAmount);
                    }
                } catch( Throwable t ) {
                    logger.log('e', "failed to dim background for dialog");
                }
                c.drawVisibleView(view);
                // Masking rects are drawn last so they cover the dialog content. They need both a
                // filter and an attached engine.
                if(maskFilter != null) {
                    if(maskFilter.isEngineAttached()) {
                        List<Rect> maskedZones = maskFilter.getMaskingRects(e);
                        if (maskedZones != null) {
                            c.drawRects(maskedZones);
                        }
                    }
                }
            }
        }

        public String toString() {
            Window window = windowRef.get();
            if (null == window) {
                return "NULL Dialog";
            }

            Context context = window.getContext();
            // Exactly one ContextWrapper level is unwrapped, and the activity is named only when
            // that base context is an Activity. Otherwise the class name plus the window is
            // returned.
            if (context instanceof ContextWrapper) {
                 context = ((ContextWrapper) context).getBaseContext();
                if (context instanceof Activity) {
                    return String.format("Dialog Window of Activity %s", ((Activity) context).getLocalClassName());
                }
            }
            return getClass().getSimpleName() + window;
        }

        @Override
        public void dispatchEventForView(MaskingCanvasManager.CanvasSession c, EventInfo e, OutcomeCallback<View> viewPassedCallback) {
            dispatchEvent(c,e);
            if (null != viewPassedCallback) {
                // Reports true when the dialog's decor root still exists after drawing.
                viewPassedCallback.onResult(null, null != getDecorRootView(),null);
            }
        }
    }

    /**
     * Element for a popup's view. The view must be non-null, because its hash is taken in the
     * constructor.
     */
    public static class PopupViewElement implements HookTarget {

        public final int viewHash;
        public final WeakReference<View> viewRef;

        public PopupViewElement(View view) {
            viewRef = new WeakReference<>(view);
            // Fixed at construction so hashCode stays stable after the view is collected.
            viewHash = view.hashCode();
        }

        @Override
        public boolean matches(HookTarget other) {
            return false;
        }

        @Override
        public String getTypeName() {
            return "Popup View";
        }

        @Override
        public Activity getActivity() {
            Context context;
            View view = viewRef.get();
            // Only a view whose context is itself an Activity yields one, and wrapped contexts
            // give null.
            if (null != view && (context = view.getContext()) instanceof Activity) {
                return (Activity) context;
            }
            return null;
        }

        @Override
        public boolean isAttached() {
            return null != getDecorRootView();
        }

        @Override
        public boolean isDialog() {
            return false;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (null == obj || getClass() != obj.getClass()) {
                return false;
            }
            // Equal when both views are equal, or when both are gone, which matches the hash
            // scheme of the other elements.
            final View otherView = ((PopupViewElement) obj).viewRef.get();
            final View thisView = viewRef.get();
            if (null != thisView) {
                return thisView.equals(otherView);
            }
            if (null == otherView)
                return true;
            return false;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public View getDecorRootView() {
            View view = viewRef.get();
            if( null == view ) {
                return null;
            }
            // The root view of the popup's view stands for the decor root.
            return view.getRootView();
        }

        @Override
        public boolean isHooked() {
            return false;
        }

        @Override
        public int hashCode() {
            return viewHash;
        }

        @Override
        public View getFocusedView() {
            // The popup view itself is reported as focused.
            return viewRef.get();
        }

        @Override
        public View getContentView() {
            return null;
        }

        @Override
        public Object getHost() {
            return viewRef.get();
        }

        @Override
        public Rect getBounds() {
            return ViewUtils.getVisibleBounds(getDecorRootView());
        }

        @Override
        public boolean isVisibleOnScreen() {
            return true;
        }

        @Override
        public ConfigManager.ScreenType getHookState() {
            return ConfigManager.ScreenType.Popup;
        }

        @Override
        public void dispatchEvent(MaskingCanvasManager.CanvasSession c, EventInfo e) {
            View view = viewRef.get();
            if( null != view ) {
                // Drawn at its visible top-left corner. Example: visible bounds starting at (100,
                // 200) give drawViewAt(Point(100, 200), view). No masking rects are drawn for
                // popups.
                Rect r = ViewUtils.getVisibleBounds(view);
                c.drawViewAt(new Point(r.left, r.top), view);
            }
        }

        public String toString() {
            View view = viewRef.get();
            if (null == view) {
                return "NULL Popup decor window";
            }

            Context context = view.getContext();
            if (context instanceof Activity) {
                return String.format("Popup decor window of Activity %s", ((Activity) context).getLocalClassName());
            }

            return getClass().getSimpleName() + ViewUtils.toString(view);
        }

        @Override
        public void dispatchEventForView(MaskingCanvasManager.CanvasSession c, EventInfo e, OutcomeCallback<View> viewPassedCallback) {
            dispatchEvent(c,e);
            if (null != viewPassedCallback) {
                // Reports true when the popup view's root is still reachable.
                viewPassedCallback.onResult(null, null != getDecorRootView(),null);
            }
        }
    }

    public static final String DIALOG = "Dialog";
    public static final String FLUTTER_ACTIVITY = "FlutterActivity";
    public static final String COMPOSE_ACTIVITY = "ComposeActivity";

    /**
     * These names are matched by string through ReflectionUtils, so the framework classes are
     * never referenced directly.
     */
    public static String FLUTTER_ACTIVITY_CLASS = "io.flutter.embedding.android.FlutterActivity";
    public static String FLUTTER_FRAGMENT_ACTIVITY_CLASS = "io.flutter.embedding.android.FlutterFragmentActivity";
    public static String FLUTTER_DELEGATE_CLASS = "io.flutter.embedding.android.FlutterActivityAndFragmentDelegate";
    public static String FLUTTER_VIEW_CLASS = "io.flutter.embedding.android.FlutterView";
    public static String FLUTTER_SURFACE_VIEW_CLASS = "io.flutter.embedding.android.FlutterSurfaceView";
    public static String FLUTTER_FRAGMENT_CLASS = "io.flutter.embedding.android.FlutterFragment";
    public static String COMPOSE_VIEW_CLASS = "androidx.compose.ui.platform.AndroidComposeView";
    public static String COMPONENT_ACTIVITY_CLASS = "androidx.activity.ComponentActivity";
    public static String APP_COMPAT_ACTIVITY_CLASS = "androidx.appcompat.app.AppCompatActivity";

    /**
     * Depth limit for the recursive Flutter view search in resolveFlutterView.
     */
    public static final int MAX_SEARCH_DEPTH = 5;
    public final ReflectionUtils reflectionUtils;
    public final FlutterViewCapture settings;
    public final PluginViewFetcher maskFilter;

    /**
     * @param reflectionUtils Reflection utilities.
     * @param serviceLocator Service locator
     */
    public ViewElementFactory(ReflectionUtils reflectionUtils, ServiceLocator serviceLocator) {
        this.reflectionUtils = reflectionUtils;
        // The capture helper is obtained from the service locator and cast. Every Flutter element
        // this factory builds shares it.
        this.settings = (FlutterViewCapture) serviceLocator.getService(33);
        // One fetcher is shared by activity, Compose and dialog elements and by
        // shouldCaptureWindow.
        this.maskFilter = new PluginViewFetcher(serviceLocator);
    }

    /**
     * Builds the {@link HookTarget} for a window: a Compose element, a Flutter element or a plain activity element.
     * @see ComposeViewElement
     * @see FlutterViewElement
     * @see ActivityViewElement
     */
    public final HookTarget createWindowElement(Window w, CaptureTarget target) {
        // A window without a context skips both framework checks and becomes a plain activity
        // element.
        if (w.getContext() != null) {
            // The Compose check runs before the Flutter check, so a window that passes both
            // becomes a Compose element.
            if (shouldCaptureWindow(w, target)) {
                return new ComposeViewElement(w, this.maskFilter, target.getComposeViewId());
            }
            String flutterActivity = findFlutterActivityClass(w);
            // Example: type 1 with Flutter view id 7 in a non-Flutter activity still gives a
            // FlutterViewElement, with a null class name and id 7.
            if (flutterActivity != null || (target.getType() == 1 && target.getFlutterViewId() != -1)) {
                return new FlutterViewElement(w, flutterActivity, target.getFlutterViewId(), settings);
            }
        }
        return new ActivityViewElement(w, this.maskFilter);
    }

    /**
     * Creates the {@link HookTarget} that matches the captured object, or null if none does.
     */
    public HookTarget createElement(final CaptureTarget target) {
        // A null captured object yields null, with no element built.
        if (null == target.getTarget()) {
            return null;
        }

        // Window
        if (target.getTarget() instanceof Window) {
            return createWindowElement((Window) target.getTarget(), target);
        }
        // Popup View
        if (target.getTarget() instanceof PopupWindow) {
            // The popup is represented by the topmost view group of its content. If there is none,
            // the else-if chain is skipped and null is returned at the end.
            View contentView = ViewUtils.getTopMostViewGroup((( PopupWindow )target.getTarget()).getContentView());
            if (null != contentView) {
                return new PopupViewElement(contentView);
            }
        }
        // Flutter View
        else if (target.getTarget() instanceof View && reflectionUtils.instanceOf(FLUTTER_VIEW_CLASS, target.getTarget())  ) {
            // The view is passed in as the tree, so the Flutter lookup is skipped and the window
            // is derived from the view.
            View view = ((View) target.getTarget());
            Window w = ViewUtils.getWindowFromView(view);
            return new FlutterViewElement(w, target.getFlutterViewId(), view, settings);
        }
        //Dialog View
        else if(target.getTarget() instanceof Dialog) {
            // Uses the dialog's own window and the shared mask filter.
            return new DialogViewElement(((Dialog) target.getTarget()).getWindow(), maskFilter);
        }
        // Popup view
        else if(WindowHookManager.isPopupDecorView(target.getTarget())) {
            // A ViewGroup decor view is represented by its first child, a plain View by itself
            if(target.getTarget() instanceof ViewGroup) {
                View search = null;
                ViewGroup v = (ViewGroup) target.getTarget();
                // A decor ViewGroup without children yields no element.
                if(v.getChildCount() > 0) {
                    search = v.getChildAt(0);
                }
                if (null != search) {
                    return new PopupViewElement(search);
                }
            }
            else if(target.getTarget() instanceof View) {
                return new PopupViewElement((View)target.getTarget());
            }
        }

        return null;
    }

    public final String findFlutterActivityClass(Window w){
        // The fragment-activity name is checked first, so a context matching both names reports
        // FLUTTER_FRAGMENT_ACTIVITY_CLASS.
        if (ReflectionUtils.getInstance().instanceOf(FLUTTER_FRAGMENT_ACTIVITY_CLASS,w.getContext())){
            return ViewElementFactory.FLUTTER_FRAGMENT_ACTIVITY_CLASS;
        }
        if (ReflectionUtils.getInstance().instanceOf(ViewElementFactory.FLUTTER_ACTIVITY_CLASS,w.getContext())){
            return FLUTTER_ACTIVITY_CLASS;
        }
        return null;
    }

    public final boolean isWindowInstanceOf(String className, Window window){
       // The check is done on the window's context, so it answers what kind of activity owns the
       // window.
       return reflectionUtils.instanceOf(className, window.getContext());
    }

    public final boolean isPlainComponentWindow(Window window){
        // AppCompatActivity derives from ComponentActivity, so it is excluded explicitly. Example:
        // a plain ComponentActivity gives true, and an AppCompatActivity gives false.
        return !isWindowInstanceOf(APP_COMPAT_ACTIVITY_CLASS, window) && isWindowInstanceOf(COMPONENT_ACTIVITY_CLASS, window);
    }

    //the window is captured as an external plugin view when the engine is attached and the window is a plain
    //ComponentActivity window (not AppCompatActivity) or the target's framework type is 2
    public final boolean shouldCaptureWindow(Window window, CaptureTarget target){
        // The engine check comes first and short-circuits, so without an attached engine no
        // reflective class checks run. With the engine attached, type 2 forces a Compose element
        // whatever the activity class.
        return maskFilter.isEngineAttached() && (isPlainComponentWindow(window) || target.getType() == 2);
    }

}
