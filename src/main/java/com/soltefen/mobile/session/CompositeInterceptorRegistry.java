/*
 * Keeps a weakly held registry of network interceptors and fans agent events out to them.
 * createInterceptor checks that OkHttp is on the classpath, builds an interceptor from the agent's
 * current interceptor config and started flag, and registers it. Snapshot, stop and configuration
 * events then reach every interceptor still alive; snapshot and stop also prune collected entries.
 * getInstance creates one shared instance lazily.
 */
package com.soltefen.mobile.session;

import com.soltefen.mobile.Glassbox;
import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.errors.GlassboxBaseException;
import com.soltefen.mobile.network.NetworkInterceptor;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompositeInterceptorRegistry implements FeatureSource, LifecycleListeners.SnapshotListener {
	public static CompositeInterceptorRegistry instance;
	/**
	 * Weak references let callers drop interceptors without unregistering them; the set is wrapped
	 * with Collections.synchronizedSet.
	 */
	public final Set<WeakReference<NetworkInterceptor>> interceptors;

	public static CompositeInterceptorRegistry getInstance() {
		if(instance == null) {
			instance = new CompositeInterceptorRegistry();
		}

		return instance;
	}

	public Set<WeakReference<NetworkInterceptor>> getInterceptors() {
		return interceptors;
	}

	public CompositeInterceptorRegistry() {
		interceptors = Collections.synchronizedSet(new HashSet<WeakReference<NetworkInterceptor>>());
	}

	public NetworkInterceptor createInterceptor() throws GlassboxBaseException {
		try {
			// Looking up okhttp3.Response by name throws ClassNotFoundException when the library
			// is absent, and that is turned into a GlassboxBaseException.
			Class.forName("okhttp3.Response");
		} catch (ClassNotFoundException e) {
			throw new GlassboxBaseException("GlassboxCompositeInterceptor requires okhttp3 dependency");
		}
		NetworkInterceptor interceptor = new NetworkInterceptor(Glassbox.getAgent().getInterceptorConfig(), Glassbox.isStarted());
		interceptors.add(new WeakReference<>(interceptor));
		return interceptor;
	}

	@Override
	public void onSnapshot(ServiceLocator serviceLocator) {
		Iterator<WeakReference<NetworkInterceptor>> iterator = interceptors.iterator();
		while (iterator.hasNext()) {
			NetworkInterceptor interceptor = iterator.next().get();
			if (interceptor != null) {
				interceptor.onSnapshot(serviceLocator);
			} else {
				// Removing through the iterator drops entries whose interceptor was collected, so
				// the set does not keep growing with dead references.
				iterator.remove();
			}
		}
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {
		Iterator<WeakReference<NetworkInterceptor>> iterator = interceptors.iterator();
		while (iterator.hasNext()) {
			NetworkInterceptor interceptor = iterator.next().get();
			if(interceptor != null) {
				interceptor.onStop();
			} else {
				iterator.remove();
			}
		}
	}

	@Override
	public Collection<Integer> getRatios() {
		return ConfigNode.FEATURE_RATIOS;
	}

	@Override
	public void load(ConfigNode configuration) {
		// A null configuration is ignored. Cleared references are skipped here but not removed.
		if(configuration != null) {
			for (WeakReference<NetworkInterceptor> weakInterceptor : interceptors) {
				NetworkInterceptor interceptor = weakInterceptor.get();
				if (interceptor != null) {
					interceptor.load(configuration);
				}
			}
		}
	}
}
