/*
 * This stage rewrites touch coordinates in place so they match the screen, and it records a render
 * resolution in `DeviceInfo`. For Touch events it shifts the position by the window offset on
 * Dialog/FloatingWindow screens, or adds the popup's origin on Popup screens. When the event
 * carries a view and `skipAdjust` is false, it then scales the position and the first view-data
 * point from that view's size to the root's. Debug events return at once; every other event
 * updates the render size and returns `Processed`.
 */
package com.soltefen.mobile.masking;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.window.EventCoordinates;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewelement.ConfigManager;
import com.soltefen.mobile.viewelement.ServiceLocator;

/**
 * Class that adjust touches event to real touch samples when needed. Adjustments are done in case we now that preview size is
 * different than screen size like: Popup and Plugins. For popups we use screen/parent window location.
 *
 */
public class TouchLocationAdjuster extends EventProcessor {
    public static final Logger logger = LogFactory.getLogger(TouchLocationAdjuster.class);

    public final ActivityTracker viewState = (ActivityTracker) context.getService(2);
    public final DeviceInfo renderInfo = (DeviceInfo) context.getService(13);
    public final boolean skipAdjust;

    public TouchLocationAdjuster(ServiceLocator context) {
        this(context, false);
    }

    public TouchLocationAdjuster(ServiceLocator context, boolean skipAdjust) {
        super(context);
        this.skipAdjust = skipAdjust;
    }

    /**
     * Computes `v * a / b` in float and rounds. For example, v 50, a 1080 and b 540 give 100. A
     * `b` of 0 does not throw; it yields infinity or NaN, which `Math.round` turns into an extreme
     * int or 0.
     */
    public final int scale(int v, int a, int b) {
        return Math.round(1F * a / b * v);
    }

    @Override
    public ProcessResult process(EventInfo event, EventHandler.EventType type) {
        if (EventHandler.EventType.Debug == type) {
            return ProcessResult.Processed;
        }
        View view = viewState.getRootView();
        ConfigManager.ScreenType screenType = viewState.getScreenType();
        if (EventHandler.EventType.Touch == type) {
            switch (screenType) {
                case Dialog:
                case FloatingWindow:
                    adjustWindowTouches(event, view);
                    break;
                case Popup:
                    adjustForPopup(event);
                    break;
                default:
                    break;
            }
        }
        // Decided after the window or popup shift. When it holds, the render size comes from the
        // event's own view; otherwise it comes from the root.
        boolean needsAdjustment = needsAdjustment(event);
        // update render size:
        View eventView = needsAdjustment ? event.getView() : view;
        // A null view is only logged, and the previous render resolution stays in place.
        updateRenderSize(eventView);
        if (needsAdjustment && EventHandler.EventType.Touch == type) {
            // Runs after any dialog or popup shift, so such a touch is first offset and then
            // scaled.
            adjustForActivityPod(event, view);
        }
        return ProcessResult.Processed;
    }

    /**
     * Mutates `point` in place, moving it by the offset between the two rectangles' top-left
     * corners. With the root at (0,0) and the dialog at (100,200), (10,20) becomes (110,220).
     */
    public final void adjustPoint(Point point, Rect visibleRect, Rect targetVisibleRect) {
        int x = point.x;
        int y = point.y;
        int offsetX = targetVisibleRect.left - visibleRect.left;
        int offsetY = targetVisibleRect.top - visibleRect.top;
        int adjustedX = x + offsetX;
        int adjustedY = y + offsetY;
        logger.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)", x, y, adjustedX, adjustedY);
        point.x = adjustedX;
        point.y = adjustedY;
    }

    public final void updateRenderSize(View view) {
        if (view == null) {
            logger.log('e', "Cant update render size root view is null");
            return;
        }
        renderInfo.setRenderResolution(view.getWidth(), view.getHeight());
    }

    public final void adjustWindowTouches(EventInfo event, View root) {
        View dialogView = event.getTargetView();
        if (dialogView != null) {
            Rect visibleRoot = ViewUtils.getVisibleBounds(root);
            Rect visibleDialog = ViewUtils.getVisibleBounds(dialogView);
            adjustPoint(event.getPosition(), visibleRoot, visibleDialog);
            // if gesture adjust also first and model
            if (ActionType.isGesture(event.getActionType())) {
                EventCoordinates gestureDataCoordinates = event.getViewData();
                EventCoordinates modelCoordinates = event.getViewModel();
                int size = gestureDataCoordinates.size();
                for (int i = 0; i < size; ++i) {
                    Point viewPoint = gestureDataCoordinates.get(i);
                    Point modelPoint = modelCoordinates.get(i);
                    // Both lists are walked by the view-data size, with the model read at the same
                    // indices. Every model point is shifted, but view-data point 0 is left
                    // unshifted.
                    if (i > 0) {
                        adjustPoint(viewPoint, visibleRoot, visibleDialog);
                    }
                    adjustPoint(modelPoint, visibleRoot, visibleDialog);
                }
            }
        }
    }

    public final void adjustForPopup(EventInfo event) {
        View root = event.getTargetView();
        if (root == null) {
            logger.log('w', "Root view for popup window is null!");
            return;
        }
        Rect visibleRect = ViewUtils.getVisibleBounds(root);
        Point upLeftLocation = new Point(visibleRect.left, visibleRect.top);
        // The popup's top-left corner is stored as the event location and then added to the
        // position, so a touch at (5,6) in a popup at (300,400) becomes (305,406).
        event.setLocation(upLeftLocation);
        Point point = event.getPosition();
        // adjust touch location to True screen location:
        point.x = upLeftLocation.x + point.x;
        point.y = upLeftLocation.y + point.y;
    }

    public final void adjustForActivityPod(EventInfo event, View root) {
        View pluginView = event.getView();
        if (pluginView != null) {
            Rect visibleRoot = ViewUtils.getVisibleBounds(root);
            logger.log('d', "Adjusting ActivityPod visibleBounds Width:%d, Height:%d)", visibleRoot.width(), visibleRoot.height());
            Rect pluginDialog = ViewUtils.getVisibleBounds(pluginView);
            logger.log('d', "Adjusting pluginViewPos visibleBounds Width:%d, Height:%d)", pluginDialog.width(), pluginDialog.height());
            Point point = event.getPosition();
            // adjust touch location to True screen location:
            int calculatedX = scale(point.x, visibleRoot.width(), pluginDialog.width());
            int calculatedY = scale(point.y, visibleRoot.height(), pluginDialog.height());
            logger.log('d', "Adjusting touch location from (%d, %d) to (%d, %d)", point.x, point.y, calculatedX, calculatedY);
            point.x = calculatedX;
            point.y = calculatedY;
            // adjust first location to True screen location
            Point firstLocation = event.getViewData().getPosition();
            int firstX = scale(firstLocation.x, visibleRoot.width(), pluginDialog.width());
            int firstY = scale(firstLocation.y, visibleRoot.height(), pluginDialog.height());
            logger.log('d', "Adjusting getFirstLocation from (%d, %d) to (%d, %d)", firstLocation.x, firstLocation.y, firstX, firstY);
            firstLocation.x = firstX;
            firstLocation.y = firstY;
        }
    }

    public final boolean needsAdjustment(EventInfo event) {
        // Adjustment needs both a view on the event and `skipAdjust` off; the single-argument
        // constructor leaves `skipAdjust` false.
        return !skipAdjust && event.getView() != null;
    }
}
