/*
 * This stage discards touches that land on a WebView, but only in hybrid mode and when the Flutter
 * view is a `SurfaceView`. `process` runs a `WebViewTracker` over the event's source view. The
 * tracker stops at the first WebView, asks the UI executor to call `Glassbox.trackView` on it with
 * a 200 ms timeout, and records its visible bounds. A touch is discarded when its position,
 * view-data point or view-model point falls inside those bounds.
 */
package com.soltefen.mobile.masking;

import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.ServiceSettings;
import com.soltefen.mobile.tasks.UiExecutor;
import com.soltefen.mobile.tasks.UiThreadExecutor;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewtree.ViewTraversal;

/**
 * Hide bounds of hybrid views
 */
public class HybridSurfaceFilter extends EventProcessor {
    public static final Logger logger = LogFactory.getLogger(HybridSurfaceFilter.class);

    public final ViewTraversal<View> viewVisitor;
    public final Boolean hybridMode;
    public final UiExecutor webTracker;
    public final FlutterViewCapture flutterCapture;

    public HybridSurfaceFilter(ServiceSettings configStore, FlutterViewCapture flutterCapture, UiExecutor webTracker, ViewTraversal<View> viewVisitor) {
        this.viewVisitor = viewVisitor;
        // Read once at construction, so later changes to `isHybridMode` are not seen by this
        // instance.
        this.hybridMode = configStore.getValueOrDefault("isHybridMode", false);
        this.webTracker = webTracker;
        this.flutterCapture = flutterCapture;
    }
    public static class WebViewTracker extends ViewTraversal.AbstractViewVisitor {
        public final UiExecutor tracker;

        public WebViewTracker(UiExecutor tracker) {
            this.tracker = tracker;
        }

        /**
         * Stays null when no WebView is visited or when recording the bounds throws, and the touch
         * then passes as `Processed`.
         */
        public Rect visibleBounds;

        @Override
        public ViewTraversal.TraversalResult visitView(View view) {
            if(view instanceof WebView) {
                try {
                    tracker.executeWithTimeout(new UiThreadExecutor.BaseUiAction() {
                        @Override
                        public void execute() {
                            try {
                                Glassbox.trackView(view);
                            } catch(Exception ex) {
                                getLogger().log('e',"error trying to track web view for flutter", ex);
                            }
                        }
                    }, 200L);
                    // Bounds are taken after the tracking call returns or times out. If
                    // `executeWithTimeout` throws, this line is skipped and the event is not
                    // discarded.
                    visibleBounds = ViewUtils.getVisibleBounds(view);
                } catch(Exception ex) {
                    getLogger().log('e',"error trying to track web view for flutter", ex);
                }
                // Stopping here means only the first WebView found on each traversal is tracked
                // and used for bounds.
                return ViewTraversal.TraversalResult.Stop;
            }
            return ViewTraversal.TraversalResult.Continue;
        }
    }

    @Override public ProcessResult process(EventInfo event, EventHandler.EventType type) {

        // Crash and Debug events skip the traversal. So does any setup where the Flutter view is
        // missing or is not a `SurfaceView`; the `instanceof` check is also false for a null
        // result.
        if(type == EventHandler.EventType.Crash || type == EventHandler.EventType.Debug || !hybridMode || flutterCapture == null || !(flutterCapture.findFlutterView() instanceof SurfaceView)) {
            // take the fast path
            return ProcessResult.Processed;
        }

        // traverse the view to find a WebView
        WebViewTracker visitor = new WebViewTracker(webTracker);
        viewVisitor.traverse(event.getSourceView(), visitor);
        // The traversal, and with it the WebView tracking, runs for every event type that got past
        // the fast path, yet only `Touch` events can be discarded.
        if(visitor.visibleBounds == null || type != EventHandler.EventType.Touch) {
           return ProcessResult.Processed;
        }

        // discard touches inside the bounds of the found view
        if(event.getPosition() != null && visitor.visibleBounds.contains(event.getPosition().x, event.getPosition().y)) {
            return ProcessResult.Discard;
        }

        // check the view data and the view model coordinates too
        if(event.getViewData() != null && visitor.visibleBounds.contains(Math.round(event.getViewData().getX()), Math.round(event.getViewData().getY()))) {
            return ProcessResult.Discard;
        }

        if(event.getViewModel() != null && visitor.visibleBounds.contains(Math.round(event.getViewModel().getX()), Math.round(event.getViewModel().getY()))) {
            return ProcessResult.Discard;
        }

        return ProcessResult.Processed;
    }

    public static Logger getLogger() {
        return logger;
    }
}
