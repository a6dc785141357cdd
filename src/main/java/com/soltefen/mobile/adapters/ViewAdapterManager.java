/*
 * Routes views of the current activity to an ordered list of adapters. When an activity resumes,
 * its root view is walked breadth-first and every view is offered to each adapter whose supports
 * accepts its class; on an activity change the focused view goes to the first supporting adapter's
 * restore. The default ViewHashAdapter never claims a type, so it is reached only through
 * refreshView and isAdapted. load can drop the EditTextAdapter, which changes the list that every
 * later scan uses.
 */
package com.soltefen.mobile.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.hybrid.DomEventDispatcher;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.tasks.UiExecutor;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.viewelement.ActivityTracker;
import com.soltefen.mobile.viewtree.TraversalFactory;
import com.soltefen.mobile.viewtree.ViewTraversal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class ViewAdapterManager implements ViewAdapterRegistry, LifecycleListeners.ActivityLifecycleListener, LifecycleListeners.ActivityEventListener, ViewRefreshable , FeatureSource {

	public static final Logger LOGGER = LogFactory.getLogger(ViewAdapterManager.class);

	public Collection<ViewAdapter> adapters;
	public ViewAdapter hashAdapter;
	
	public ViewScanner scanCallback = new ViewScanner();

    public ViewAdapterManager(EventBus eventDispatcher, UiExecutor eventRegistry, DomEventDispatcher domEventSink, ActivityTracker contextSource) {
		adapters = new ArrayList<>();
		adapters.add(new EditTextAdapter(eventDispatcher, contextSource));
		adapters.add(new WebViewAdapter(domEventSink, eventRegistry));
		
		hashAdapter = new ViewHashAdapter();
		adapters.add(hashAdapter);
	}
	
	public ViewAdapterManager(Collection<ViewAdapter> specifyAdapters, ViewAdapter aHashAdapter) {
		adapters = new ArrayList<>();
		// The caller's collection is kept and mutated: the hash adapter is appended to it, so it
		// must be modifiable and stays shared with the caller.
		adapters = specifyAdapters;
		adapters.add(aHashAdapter);
		hashAdapter = aHashAdapter;
	}
	
	@Override
	public boolean adaptView(View v) {
		// Only the first adapter whose supports accepts the class is tried, unlike the scan, which
		// offers the view to every supporting adapter.
		ViewAdapter adapter = findAdapter(v.getClass());
		if (adapter != null) {
			if (adapter.adapt(v)) {
				LOGGER.log('i', "view adapted type:%s hash:%d", v.getClass().getSimpleName(), v.hashCode());
				return true;
			}
		}
		return false;
    }

	@Override
	public boolean isAdapted(View view) {
		for (ViewAdapter adapter : adapters) {
			if (adapter.isAdapted(view)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onActivityStart(Object o, final Activity activity, String s) {
	}

	@Override
	public void onActivityResume(Object o, final Activity activity, String s) {
		final View activityRoot = ViewUtils.getRootView(activity.getWindow());
		// Scanning runs only when the window's root is a ViewGroup.
		if (activityRoot instanceof ViewGroup) {
			long timeStamp = System.currentTimeMillis();
			LOGGER.log('i', "begin views scanning started at %d", timeStamp);
			scanView(activityRoot);
			LOGGER.log('i', "view scanning ended at %d", System.currentTimeMillis());
		}
	}

	@Override
	public void onActivityBegin(Object o, final Activity activity, String s) {
	}
	
	@Override
	public void onActivityPause(Object o, final Activity activity, String s) {
		LOGGER.log('d', "onActivityAppear");
	}

	@Override
	public void onActivityEnd(Object o, final Activity activity, String s) {
	}

	@Override
	public void onActivityStop(Object o, final Activity activity, String s) {
	}
	
	@Override
	public void onActivityChange(Object o, Activity activity, String s) {
		// getCurrentFocus is null when nothing has focus, and then nothing is restored; a focused
		// EditText instead has its pending focus-lost event sent by EditTextAdapter.restore.
		View currentFocus = activity.getCurrentFocus();
		if (currentFocus != null) {
			ViewAdapter focusAdapter = findAdapter(currentFocus.getClass());
			if (focusAdapter != null) {
				focusAdapter.restore(currentFocus);
			}
		}
	}
	
	public class ViewScanner extends ViewTraversal.AbstractViewVisitor {
		@Override
		public ViewTraversal.TraversalResult visitView(View view) {
			// Every supporting adapter is tried; the EditText and WebView adapters return false
			// for views they already hooked, so the rescan on each resume adds nothing twice.
			for (ViewAdapter adapter : adapters) {
				if (adapter.supports(view.getClass())) {					
					if (adapter.adapt(view)) {
						LOGGER.log('i', "View adapted type:%s hash:%d", view.getClass().getSimpleName(), view.hashCode());
					}
				}
			}
			return ViewTraversal.TraversalResult.Continue;
		}
	}
	
	@Override
	public void refreshView(View v) {
		// Bypasses supports, so any view can be recorded by the hash adapter here.
		hashAdapter.adapt(v);
	}
	
	public final ViewAdapter findAdapter(Class<?> clz) {
		for (ViewAdapter adapter : adapters) {
			if (adapter.supports(clz)) {
				return adapter;
			}
		}
		return null;
	}

	@Override
	public void load(ConfigNode configuration) {
		// excludedActions defaults to an empty list, so with no entry nothing is removed.
		Collection<?> collection = ConfigManager.toMaskingModes(configuration.getOrDefault("excludedActions", Collections.emptyList()));

		if (collection.contains(ActionType.SetText)) {
			// The iterator's remove allows changing the list while walking it; later scans skip
			// EditText views, but proxies already installed stay.
			Iterator<ViewAdapter> iterator = adapters.iterator();
			// Remove the EditTextAdapter from the adapters to avoid overwriting.
			while (iterator.hasNext()) {
				if (iterator.next() instanceof EditTextAdapter) {
					iterator.remove();
				}
			}
		}
	}

	@Override
	public Collection<Integer> getRatios() {
		return ConfigNode.FF;
	}

	public final void scanView(View v) {
		TraversalFactory.getViewFactory().breadthFirst().traverse(v, scanCallback);
	}
}
