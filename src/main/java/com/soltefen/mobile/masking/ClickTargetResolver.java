/*
 * Works out which on-screen view a touch event refers to, and stores that view on the event
 * together with details of how it was chosen. process builds a visitor from the event's action
 * type: a point search for taps, zooms and long presses, or a start/end search for scrolls and
 * swipes. It walks the tree with viewTreeWalker and reads the outcome from the shared
 * viewSetTracker, where the last track call wins and consume clears it. When the found view passes
 * isSupportedView, the walk is repeated from the root returned by resolveTargetView. WebView
 * targets then get their screen state refreshed and may be discarded in hybrid mode.
 */
package com.soltefen.mobile.masking;

import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltefen.mobile.HybridModeController;
import com.soltefen.mobile.agent.ViewVisibilityTracker;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.errors.EventProcessingException;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.ScreenTracker;
import com.soltefen.mobile.window.EventCoordinates;
import com.soltefen.mobile.utils.ReflectionUtils;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.viewelement.ViewElementFactory;
import com.soltefen.mobile.viewtree.ViewTraversal;
import com.soltefen.mobile.viewtree.ViewTraversal.TraversalResult;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClickTargetResolver extends EventProcessor implements FeatureSource {

    public static final String TAG = "r0";

    public static final String COORDINATE_VIEW_SOURCE = "coordinateView";
    public static final String SCROLLABLE_VIEW_SOURCE = "scrollableView";
    public static final String TAP_VIEW_SET_SOURCE = "tapViewSet";
    public static final String TEXTUAL_SIBLING_SOURCE = "setTextualSiblingView";
    public static final String CHILD_VIEW_INTERSECTS = "childViewIntersects";
    public static final String VIEW_WEB_VIEW = "viewWebView";
    public static final String VIEW_FUNCTIONAL = "viewFunctional";
    public static final String VIEW_GROUP_OVERLAY = "viewGroupOverlay";
    public static final String VIEW_TAG = "viewTag";
    public static final String UNIQUE_VIEW_GROUP = "uniqueViewGroup";
    public static final String NON_SCROLLABLE_VIEW = "nonScrollableView";
    /**
     * Depth limit for findTextualSibling, which starts at 0 on each direct child. A TextView at
     * depth 5 is still returned, but the children of a non-text view at depth 5 are never visited.
     */
    public static final int MAX_SIBLING_DEPTH = 4;
    public static final String SEARCH_TEXTUAL_VALUE_KEY = "searchTextualValueOnClick";
    public static final String JETPACK_COMPOSE_VIEW = "jetpackComposeView";
    public static final String PIXEL_RADIUS_KEY = "pixelRadiusSettingConfig";
    /**
     * Fallback tap radius in pixels, used when the config has no value. intersectsClick compares
     * squared values, so 100 allows a squared distance of up to 10000.
     */
    public static final int DEFAULT_PIXEL_RADIUS = 100;
    public static final Logger LOGGER = LogFactory.getLogger(ClickTargetResolver.class);

    public final ScreenTracker settingsProvider;
    public final ViewVisibilityTracker webViewRegistry;
    public final ViewTraversal<View> viewTreeWalker;
    /**
     * One tracker is shared by every visitor this instance creates, and collectTargetView empties
     * it after each walk. Two walks must therefore not run at the same time on one instance, or
     * they would overwrite each other's result.
     */
    public final ViewSetTracker viewSetTracker = new ViewSetTracker();
    public final CustomViewTagger customViewTagger;

    /**
     * Set by load and copied into each CoordinateViewFinder when it is built, so a change affects
     * only walks created afterwards.
     */
    public boolean searchTextualValueOnClick;
    /**
     * Used by ScrollableViewFinder to test layout classes. The default compares exact classes, so
     * a subclass of LinearLayout does not count as a LinearLayout.
     */
    public ViewMatcher viewMatcher;
    /**
     * Same copy rule as searchTextualValueOnClick: each finder keeps the radius it was built with.
     */
    public int pixelRadius = DEFAULT_PIXEL_RADIUS;
    public final HybridModeController hybridController;
    public final PluginViewFetcher viewResolver;

    public ClickTargetResolver(ServiceLocator services,
                               HybridModeController hybridController,
                               ViewTraversal<View> viewWalker,
                               CustomViewTagger customViewTagger) {
        this.hybridController = hybridController;
        viewTreeWalker = viewWalker;
        this.customViewTagger = customViewTagger;
        viewMatcher = new ViewMatcher() {
            @Override
            public boolean matches(View view, Class<? extends ViewGroup> clazz) {
                return clazz == view.getClass();
            }
        };
        // Services are looked up by number and cast. Both are used only in the WebView branch of
        // process: settingsProvider gives the current screen state, and webViewRegistry gives the
        // metadata for that state.
        settingsProvider = (ScreenTracker) services.getService(28);
        webViewRegistry = (ViewVisibilityTracker) services.getService(7);
        viewResolver = new PluginViewFetcher(services);
    }

    /**
     * The visitor writes into viewSetTracker while the tree is walked. consume then hands back the
     * last tracked view with its detail map and resets the tracker, so the pair holds a null view
     * when nothing was tracked.
     */
    public final Pair<View, Map<String, Object>> collectTargetView(View targetView, ViewTraversal.NodeAccessor<View> walkStrategy) {
        // Traverse the view tree and find the View that was clicked or scrolled.
        viewTreeWalker.traverse(targetView, walkStrategy);
        return viewSetTracker.consume();
    }

    /**
     * A view already stored on the event takes precedence over the tree the resolver would fetch.
     * process calls this after the first walk and always stores the returned root on the event.
     */
    public View resolveTargetView(View defaultTargetView, EventInfo eventInfo) {

        // use the view already set on the event, if any.
        if (null != eventInfo.getView()){
            return eventInfo.getView();
        }

        // otherwise resolve the view tree to traverse.
        return viewResolver.getViewTree(defaultTargetView, eventInfo.isInternal());
    }

    /**
     * Taps, zooms and long presses search around the point from getViewData, using the current
     * radius and textual flag. Scrolls and swipes use getViewData as the start point and
     * getViewModel as the end point. Any other action type gives null.
     */
    public final ViewTraversal.NodeAccessor<View> createViewWalkTarget(EventInfo eventInfo, View targetView) {
        ActionType type = eventInfo.getActionType();
        EventCoordinates clickCoordinates = eventInfo.getViewData();
        EventCoordinates scrollCoordinates = eventInfo.getViewModel();
        switch (type) {
            case Tap:
            case ZoomIn:
            case ZoomOut:
            case LongPress:
                return new CoordinateViewFinder(clickCoordinates.getX(), clickCoordinates.getY(), targetView, pixelRadius, searchTextualValueOnClick);
            case Scroll:
            case Swipe:
                return new ScrollableViewFinder(clickCoordinates.getX(), clickCoordinates.getY(), scrollCoordinates.getX(), scrollCoordinates.getY());

        }
        return null;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventHandler.EventType trigger) throws EventProcessingException {
        // Only Touch triggers are resolved; every other trigger is reported as Processed and
        // leaves the event unchanged.
        if (EventHandler.EventType.Touch != trigger) {
            LOGGER.log('d', "Event does not have view skipping");
            return ProcessResult.Processed;
        }
        // The target View that we want to resolve.
        View userTargetView = eventInfo.getTargetView();
        // A forced event that already carries a view starts the walk from that view instead of
        // from the event's target view.
        if (eventInfo.isForced() && null != eventInfo.getView()) {
            userTargetView = eventInfo.getView();
        }
        ViewTraversal.NodeAccessor<View> walkStrategy = createViewWalkTarget(eventInfo, userTargetView);
        // traverse the view tree and find the important tracked view.
        Pair<View, Map<String, Object>> viewSet = collectTargetView(userTargetView, walkStrategy);
        View sanitizeView = viewSet.first;
        // An empty tracker after the walk means no visitor branch matched, and the event cannot be
        // given a host view.
        if (sanitizeView == null) {
            throw new EventProcessingException(String.format("No view associated with last event %s", eventInfo));
        }

        // For views that pass isSupportedView, a second walk runs from the resolved root. Its
        // finder is built for the root, so its visibleBounds come from the root. The second result
        // replaces sanitizeView only when that walk found a view, but the root is stored on the
        // event either way.
        if(isSupportedView(sanitizeView)) {
            // get the tree root of the view.
            View treeRoot = resolveTargetView(sanitizeView, eventInfo);

            // traverse again from the higher hierarchy.
            viewSet = collectTargetView(treeRoot, createViewWalkTarget(eventInfo, treeRoot));
            if(viewSet.first != null)
                sanitizeView = viewSet.first;

            // always set the root of the hierarchy on the event.
            eventInfo.setView(treeRoot);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.log('i', "User clicked on  %s", viewSet.getClass().getSimpleName());
        }

        // set the resolved view as the event's host view.
        eventInfo.setHostView(sanitizeView);
        // The map holds event source, viewSet label, depth and viewClass, and it comes from the
        // last walk. That map is taken even when the second walk found nothing and sanitizeView
        // kept the first walk's view.
        eventInfo.putAttributes(viewSet.second);

        // The scrollable view comes from the first finder only. The finder used for the second
        // walk is not kept, so its scrollableView is never read.
        if(walkStrategy instanceof CoordinateViewFinder) {
            eventInfo.setViewRef(((CoordinateViewFinder)walkStrategy).scrollableView);
        }

        // If target view is a web view, refresh the screen state of the event
        if (sanitizeView instanceof WebView) {
            // When the event's screen differs from the tracker's current state, the event gets the
            // new state and the registry metadata for it. The sensitivity check below then reads
            // that refreshed metadata.
            ScreenTracker.ScreenNamesState screenState = settingsProvider.getScreenNamesState();
            if(!eventInfo.getScreen().equals(screenState)) {
                eventInfo.setScreen(screenState);
                eventInfo.setMeta(webViewRegistry.getViewEntry(screenState));
            }

            // skip webview record in case in hybrid on sensitive(masked) screen
            if (hybridController.isHybridEnabled() && eventInfo.getMeta().getVisibilityFlags(sanitizeView,null,false).isSensitive()) {
                LOGGER.log('d', "Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s", eventInfo, trigger);
                return ProcessResult.Discard;
            }
            LOGGER.log('d', "View is unmasked, handling it from native side as well as hybrid");
            // Marks the event as a native WebView record. In hybrid mode the same key is then
            // overwritten with a message that includes the tracked WebView count.
            eventInfo.putAttribute("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Recording hybrid webview as webview at screen %s is set as unmask", eventInfo.getScreen()));
            if (hybridController.isHybridEnabled())
                eventInfo.putAttribute("HYBRID_WEB_VIEW_NATIVE_RECORD", String.format("Hybrid replay enabled but webview at screen %s isn't tracked. currently tracked webview count is %d",
                        eventInfo.getScreen(), hybridController.getTrackedWebViewCount()));
        }

        return ProcessResult.Processed;
    }

    /**
     * True only when the engine is attached and ReflectionUtils matches the view against the class
     * named by ViewElementFactory.COMPOSE_VIEW_CLASS. Both process and CoordinateViewFinder use
     * this same test.
     */
    public boolean isSupportedView(View sanitizeView) {
        return viewResolver.isEngineAttached() && isInstanceOf(ViewElementFactory.COMPOSE_VIEW_CLASS, sanitizeView);
    }

    public final boolean isInstanceOf(String clazz, View view) {
        return ReflectionUtils.getInstance().instanceOf(clazz, view);
    }

    @Override
    public void load(ConfigNode customConfig) {
        // Missing keys fall back to a radius of 100 and to no textual search.
        pixelRadius = customConfig.getOrDefault(PIXEL_RADIUS_KEY, DEFAULT_PIXEL_RADIUS);
        searchTextualValueOnClick = customConfig.getOrDefault(SEARCH_TEXTUAL_VALUE_KEY, false);
    }

    /**
     * Finds the view under the tap coordinates.
     */
    public class CoordinateViewFinder extends ViewTraversal.AbstractViewVisitor {

        public final float clickX;
        public final float clickY;
        /**
         * Bounds of the view the walk starts from, taken once in the constructor. isSmallerThan
         * measures each tapped leaf against them.
         */
        public final Rect visibleBounds;
        public final int clickRadius;
        public final boolean searchTextualSibling;
        /**
         * Holds the first scrollable view group found under the click, if any. The reference is
         * weak, so it does not keep the view alive; process copies it onto the event.
         */
        public WeakReference<View> scrollableView;


        public CoordinateViewFinder(float clickX, float clickY, View view, int clickRadius, boolean searchTextualSibling) {
            this.clickX = clickX;
            this.clickY = clickY;
            this.visibleBounds = ViewUtils.getVisibleBounds(view);
            this.clickRadius = clickRadius;
            this.searchTextualSibling = searchTextualSibling;
        }

        /**
         * Only child 0 is checked, because visitView calls this only after hasSingleLeafChild
         * confirms it is the sole child. The child is returned when it is visible and within
         * clickRadius of the click, even if the click falls just outside it.
         */
        public final View findChildAtPoint(ViewGroup viewGroup) {
            View child = viewGroup.getChildAt(0);
            View childView = null;
            if (isVisibleView(child)) {
                if (intersectsClick(child)) {
                    childView = child;
                }
            }
            return childView;
        }

        /**
         * True when both sides of child, halved, are shorter than parent. With child 1080x1920 and
         * parent 600x1000, 960 < 1000 and 540 < 600 give true. With parent 600x900, 960 >= 900
         * gives false.
         */
        public final boolean isSmallerThan(Rect child, Rect parent) {
            // Check in Height
            final int childVHeight = (child.bottom - child.top);
            final int parentHeight = parent.bottom - parent.top;
            if ((childVHeight / 2) < parentHeight) {
                // Check in Width
                final int parentWidth = parent.right - parent.left;
                final int childVWidth = child.right - child.left;
                if ((childVWidth / 2) < parentWidth) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Depth-first search that returns the first visible TextView. Invisible views are dropped
         * along with their subtrees. Buttons and EditTexts extend TextView on Android, so they
         * count as textual too.
         */
        public final View findTextualSibling(View view, int depth) {
            if (!ViewUtils.isViewVisible(view)) {
                return null;
            }

            if (view instanceof TextView) {
                LOGGER.log('d', "Textual View found on depth: %s", depth);
                return view;
            } else {
                if (depth > MAX_SIBLING_DEPTH) {
                    LOGGER.log('d', "Searching for sibling Textual View reached max depth limit: %s on View: %s", depth, view);
                    return null;
                }
                LOGGER.log('d', "No textual sibling on depth: %s", depth);
                depth += 1;
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    final int childCount = group.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        final View child = group.getChildAt(i);
                        final View foundChild = findTextualSibling(child, depth);
                        if (foundChild != null) {
                            return foundChild;
                        }
                    }
                }
                LOGGER.log('d', "Current View on depth: %s Not a ViewGroup returning NULL", depth);
                return null;
            }
        }

        /**
         * A group with exactly one child that is not itself a ViewGroup.
         */
        public final boolean hasSingleLeafChild(ViewGroup viewGroup) {
            return viewGroup.getChildCount() == 1 && !(viewGroup.getChildAt(0) instanceof ViewGroup);
        }

        public final View findTextualValue(ViewGroup viewGroup) {
            View textualValue = findTextualChild(viewGroup);
            if (textualValue != null) {
                LOGGER.log('s', "Textual value found: %s", ViewUtils.toString(textualValue));
                return textualValue;
            }
            LOGGER.log('s', "Textual value NOT found in view: %s", ViewUtils.toString(viewGroup));
            return null;
        }

        /**
         * Children are tried in order and the first hit wins, so earlier children take priority
         * over later ones.
         */
        public final View findTextualChild(ViewGroup group) {
            int childCount = group.getChildCount();
            for(int i = 0; i < childCount; i++) {
                View textualSibling = group.getChildAt(i);
                View textualView = findTextualSibling(textualSibling, 0);
                if(textualView != null) {
                    return textualView;
                }
            }
            return null;
        }

        @Override
        public TraversalResult visitView(View view) {
            if (view == null) {
                return TraversalResult.Stop;
            }
            final boolean isVisible = isVisibleView(view);
            final Rect vBounds = ViewUtils.getVisibleBounds(view);
            // The int casts truncate the click, so x 10.9 is tested as 10. Views that are hidden
            // or don't contain the click return IgnoreChildren, which skips their subtree.
            if (isVisible && vBounds.contains((int) clickX, (int) clickY)) {
                // remember the first scrollable view group on the path
                if(scrollableView == null && view instanceof ViewGroup && ViewUtils.isScrollable((ViewGroup) view)) {
                    scrollableView = new WeakReference<>(view);
                }
                // A tagged view is tracked and Stop is returned at once, before any class-based
                // rule is applied.
                if(customViewTagger.hasTag(view))
                {
                    viewSetTracker.track(COORDINATE_VIEW_SOURCE, VIEW_TAG, view);
                    return TraversalResult.Stop;
                }
                if (view instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) view;
                    if(viewGroup instanceof WebView) {
                        viewSetTracker.track(COORDINATE_VIEW_SOURCE, VIEW_WEB_VIEW, viewGroup);
                        return TraversalResult.Stop;
                    }

                    if(isClickableView(viewGroup)) {
                        // When textual search is on, a clickable group with a text descendant is
                        // reported as that text view rather than as the group itself.
                        if(searchTextualSibling) {
                            View textualView = findTextualValue(viewGroup);
                            if(textualView != null) {
                                viewSetTracker.track(COORDINATE_VIEW_SOURCE, TEXTUAL_SIBLING_SOURCE, textualView);
                                return TraversalResult.Continue;
                            }
                        }

                        // No Textual child view
                        viewSetTracker.track(COORDINATE_VIEW_SOURCE, VIEW_FUNCTIONAL, view);
                        if (ViewUtils.isPluginButtonView(view)) {
                            return TraversalResult.Stop;
                        }

                        return TraversalResult.Continue;
                    }

                    if (isSupportedView(viewGroup)) {
                        viewSetTracker.track(COORDINATE_VIEW_SOURCE, JETPACK_COMPOSE_VIEW, viewGroup);
                        return TraversalResult.Continue;
                    }

                    if (viewGroup.getChildCount() > 0) {
                        // A lone leaf child near the click is tracked even when the click misses
                        // it. This is tested with the radius in intersectsClick.
                        if (hasSingleLeafChild(viewGroup)) {
                            View childView = findChildAtPoint(viewGroup);
                            LOGGER.log('d',
                                    "current View: %s contain single none ViewGroup childView: %s attempting to fetch if intersects with the click coordinates",
                                    ViewUtils.toString(view), ViewUtils.toString(childView));
                            if (childView != null) {
                                LOGGER.log('d',
                                        "childView: %s intersects with the click on the parent, applying to targetView and continue the iteration.",
                                        ViewUtils.toString(childView));
                                viewSetTracker.track(COORDINATE_VIEW_SOURCE, CHILD_VIEW_INTERSECTS, childView);
                                return TraversalResult.Continue;
                            }
                        }
                    }
                    return TraversalResult.Continue;
                } else {

                    // target View is set, check boundaries match with the targetView
                    if(viewSetTracker.getView() != null) {
                        if (isSmallerThan(visibleBounds, vBounds) || !(view instanceof TextView)) {
                            return TraversalResult.Stop;
                        }

                        // set as targetView and continue to iterate - will terminate in the above conditions.
                        viewSetTracker.track(COORDINATE_VIEW_SOURCE, TAP_VIEW_SET_SOURCE, view);
                        // Reaching this line means isSmallerThan was false, so the ternary always
                        // yields Stop here.
                        return isSmallerThan(visibleBounds, vBounds) ? TraversalResult.Continue : TraversalResult.Stop;
                    }

                    // set as targetView and continue to iterate - will terminate in the above conditions.
                    viewSetTracker.track(COORDINATE_VIEW_SOURCE, TAP_VIEW_SET_SOURCE, view);
                    return isSmallerThan(visibleBounds, vBounds) ? TraversalResult.Continue : TraversalResult.Stop;
                }
            }
            return TraversalResult.IgnoreChildren;
        }

        /**
         * Clamps the click to the view's bounds and compares the squared distance with the squared
         * radius. With bounds.left 200, click x 150 and y inside the bounds, dX is 50 and 2500 <=
         * 10000 at radius 100, so the result is true.
         */
        public final boolean intersectsClick(View v) {
            final Rect bounds = ViewUtils.getVisibleBounds(v);
            float nn = clickX;
            float nnY = clickY;
            if (clickX < bounds.left) {
                nn = bounds.left;
            } else {
                if (clickX > bounds.right) {
                    nn = bounds.right;
                }
            }
            if (clickY < bounds.top) {
                nnY = bounds.top;
            } else {
                if (clickY > bounds.bottom) {
                    nnY = bounds.bottom;
                }
            }

            float dX = nn - clickX;
            float dY = nnY - clickY;
            float distance = dX * dX + dY * dY;
            return distance <= clickRadius * clickRadius;
        }

        public final boolean isClickableView(View view) {
            return ViewUtils.isClickable(view);
        }

        /**
         * Only VISIBLE passes; INVISIBLE and GONE both fail.
         */
        public final boolean isVisibleView(View view) {
            return view.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Finds the view on which a scroll or swipe started.
     */
    public class ScrollableViewFinder extends ViewTraversal.AbstractViewVisitor {

        public final float startX;
        public final float startY;
        public final float endX;
        public final float endY;

        public ScrollableViewFinder(float startXCoordinate, float startYCoordinate, float endXCoordinate, float endYCoordinate) {
            startX = startXCoordinate;
            startY = startYCoordinate;
            endX = endXCoordinate;
            endY = endYCoordinate;
        }

        @Override
        public TraversalResult visitView(View view) {
            if (view == null) {
                return TraversalResult.Stop;
            }
            final boolean isVisible = view.getVisibility() == View.VISIBLE;
            if (!isVisible)
                return TraversalResult.IgnoreChildren;

            final Rect vBounds = ViewUtils.getVisibleBounds(view);
            // Only the start point decides containment; the end point matters only for leaf views
            // below. The int casts truncate as in the tap finder.
            if (vBounds.contains((int) startX, (int) startY)) {
                if (view instanceof WebView) {
                    viewSetTracker.track(SCROLLABLE_VIEW_SOURCE, VIEW_WEB_VIEW, view);
                    return TraversalResult.Stop;
                }
                // Leaves and groups whose exact class is FrameLayout, LinearLayout or
                // RelativeLayout are not reported as groups, unless ViewUtils reports them as
                // custom views.
                if ((!(view instanceof ViewGroup) || viewMatcher.matches(view, FrameLayout.class) || viewMatcher.matches(view, LinearLayout.class) || viewMatcher.matches(view, RelativeLayout.class)) && !ViewUtils.isCustomView(view)) {
                    // A leaf is tracked only when nothing is tracked yet and it holds both the
                    // start and end points, so a gesture that stays inside a single plain leaf is
                    // reported as that leaf.
                    if (viewSetTracker.isEmpty() && !(view instanceof ViewGroup) && vBounds.contains((int) endX, (int) endY)) {
                        viewSetTracker.track(SCROLLABLE_VIEW_SOURCE, NON_SCROLLABLE_VIEW, view);
                        return TraversalResult.Continue;
                    }
                    return TraversalResult.Continue;
                }

                // Any other view under the start point, such as a custom view or another ViewGroup
                // class, is tracked. A later track call in the same walk replaces it.
                viewSetTracker.track(SCROLLABLE_VIEW_SOURCE, UNIQUE_VIEW_GROUP, view);
                return TraversalResult.Continue;
            }

            return TraversalResult.IgnoreChildren;
        }
    }

    /**
     * Holds the latest tracked view and its details for a single walk. track replaces both each
     * time, and consume returns them and resets everything.
     */
    public static class ViewSetTracker {
        public View view;
        public Map<String, Object> details;
        /**
         * Counts track calls since the last consume rather than tree depth. The third track call
         * in one walk records depth 3.
         */
        public int depth = 0;

        public ViewSetTracker() {
        }

        public int getDepth() {
            return depth;
        }

        public final Map<String, Object> buildDetails(String source, String viewSet, int depth, View view) {
            final Map<String, Object> details = new HashMap<>();
            details.put("event", source);
            details.put("viewSet", viewSet);
            details.put("depth", depth);
            details.put("viewClass", view.getClass().getSimpleName());
            return details;
        }

        /**
         * Builds a new detail map every call, so the map returned by consume belongs to the last
         * call only.
         */
        public void track(String source, String viewSetPath, View view) {
            this.view = view;
            this.details = buildDetails(source, viewSetPath, ++depth, view);
        }

        public boolean isEmpty() {
            return view == null;
        }

        public View getView() {
            return view;
        }

        /**
         * Resets depth, view and details so the next walk starts from an empty tracker and its
         * depth count begins again at 1.
         */
        public Pair<View, Map<String, Object>> consume() {
            final Pair<View, Map<String, Object>> viewSet = new Pair<>(view, details);
            this.depth = 0;
            this.view = null;
            this.details = null;
            return viewSet;
        }
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.SUPPORTED_KEYS;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Lets the layout-class test in ScrollableViewFinder be swapped out; the constructor installs
     * an exact-class match.
     */
    public interface ViewMatcher {
        boolean matches(View view, Class<? extends ViewGroup> viewGroup);
    }
}
