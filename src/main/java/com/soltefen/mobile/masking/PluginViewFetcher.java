/*
 * A thin layer over an external plugin engine taken from the service locator. It turns Android
 * views into plugin view trees or map-shaped trees and fetches masking rectangles. Only
 * getMaskingRects checks whether the engine is attached; every other call goes straight to the
 * engine, so callers need isEngineAttached first.
 */
package com.soltefen.mobile.masking;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.external.plugins.ExternalAndroidEngine;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.OutcomeCallback;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PluginViewFetcher {

    public final ExternalAndroidEngine engine;

    public static final Logger LOG = LogFactory.getLogger(PluginViewFetcher.class);

    public PluginViewFetcher(ServiceLocator serviceLocator) {
        // The lookup may yield null, which isEngineAttached reports.
        engine = (ExternalAndroidEngine) serviceLocator.getService(30);
    }

    /**
     * For views coming from services, the view's visible top-left is passed as the dialog owner's
     * position; otherwise the plain tree fetch is used.
     */
    public View getViewTree(View dialogView, boolean fromServices) {
        if (fromServices) {
            Rect rect = ViewUtils.getVisibleBounds(dialogView);
            Point position = new Point(rect.left, rect.top);
            return fetchDialogPluginView(position, dialogView);
        }
        return fetchPluginView(dialogView);
    }

    public View mapToViewTree(Map<String, Object> viewTree) {
        return engine.mapToPluginTree(viewTree);
    }

    /**
     * Returns null if no engine is attached or the engine returns null, and in both cases puts a
     * "Handler Error" attribute on the event when one is given. The timing is logged only on
     * success.
     */
    public List<Rect> getMaskingRects(EventInfo evt) {
        if (!isEngineAttached()) {
            if (evt != null) {
                evt.putAttribute("Handler Error", "External platform plugin engine was not set");
            }
            return null;
        }
        long start = System.currentTimeMillis();
        List<Rect> rects = engine.getOnlyGlaMaskingRect();
        if (rects == null) {
            reportError("Handler returned List of Rect as NULL", evt, null);
            return null;
        }
        long duration = System.currentTimeMillis() - start;
        LOG.log('d',"Handler successfully retrieved rects. Time: %d ms", duration);
        return rects;
    }

    public Map<String, Object> fetchDialogTree(Point rootViewPosition, View rootView) {
        return engine.fetchDialogMapTree(rootViewPosition, rootView);
    }

    public Map<String, Object> fetchViewTree(View rootView) {
        return engine.fetchMapTree(rootView);
    }

    /**
     * Either target may be null; the callback gets a null result, false, and an exception carrying
     * the message.
     */
    public final void reportError(String error, EventInfo evt, OutcomeCallback<Pair<Boolean, Collection<Rect>>> callback) {
        if (evt != null) {
            evt.putAttribute("Handler Error", error);
        }
        if (callback != null) {
            callback.onResult(null, false, new Exception(error));
        }
    }

    public boolean isEngineAttached() {
        return engine != null;
    }

    public View fetchDialogPluginView(Point dialogOwnerPosition, View dialogView) {
        return engine.fetchDialogPluginTreeView(dialogOwnerPosition, dialogView);
    }

    public View fetchPluginView(View view) {
        return engine.fetchPluginTreeView(view);
    }
}
