package com.soltefen.mobile;

import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.adapters.ViewAdapterRegistry;
import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hybrid mode (app setting "isHybridMode"): the views the app hands to {@link Glassbox#trackView(View)}
 * are tracked; a FlutterView through the window monitor's view filter, a WebView by adapting it
 * (JS bridge and client proxy), so its DOM events are recorded. Service id 21.
 */
public class HybridModeController {

    public static final Logger LOG = LogFactory.getLogger(HybridModeController.class);

    public final boolean hybridEnabled;
    public final ViewAdapterRegistry adapters;
    public final LifecycleListeners.ViewFilter viewFilter;
    public final Map<WebView, Boolean> trackedWebViews = Collections.synchronizedMap(new WeakHashMap<WebView, Boolean>());

    public HybridModeController(boolean hybridEnabled, ViewAdapterRegistry adapters, LifecycleListeners.ViewFilter viewFilter) {
        this.hybridEnabled = hybridEnabled;
        this.adapters = adapters;
        this.viewFilter = viewFilter;
    }

    public boolean isHybridEnabled() {
        return hybridEnabled;
    }

    /** @return the number of tracked WebViews still alive */
    public int getTrackedWebViewCount() {
        return trackedWebViews.size();
    }

    /** Tracks a FlutterView or a WebView; false when the view is neither or could not be tracked. */
    public boolean trackView(View view) {
        if (view == null) {
            return false;
        }
        try {
            if (viewFilter != null && viewFilter.isViewVisible(view)) {
                return true;
            }
        } catch (Exception e) {
            LOG.log('e', "Failed tracking view %s", e, view);
            return false;
        }
        if (!(view instanceof WebView)) {
            LOG.log('w', "View %s is neither a FlutterView nor a WebView, not tracked", view);
            return false;
        }
        trackedWebViews.put((WebView) view, Boolean.TRUE);
        if (adapters != null && !adapters.isAdapted(view)) {
            adapters.adaptView(view);
        }
        LOG.log('d', "Tracking WebView %d (hybrid mode %b)", view.hashCode(), hybridEnabled);
        return true;
    }
}
