/*
 * Picks which background service class the app can run by asking the package manager whether each
 * candidate resolves. getServices builds the ordered candidate list, optionally starting with a
 * reflectively loaded GlassboxJobX. findAvailableService walks the list given to the constructor
 * in order and caches the first match.
 */
package com.soltefen.mobile.session;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.soltefen.mobile.SoltefenService;
import com.soltefen.mobile.GlassboxJob;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * resolves a configured service found in the package manager, by a predefined list.
 */
public class ServiceResolver {

	public static final Logger LOG = LogFactory.getLogger(ServiceResolver.class);

	public final Collection<Class<? extends Service>> services;
	public final Context context;
	public Class<? extends Service> cachedService;

	public ServiceResolver(Context context, Collection<Class<? extends Service>> services) {
		this.context = context;
		// A null list becomes empty, so findAvailableService then returns null.
		this.services = services != null ? services : Collections.<Class<? extends Service>>emptyList();
	}

	public static Collection<Class<? extends Service>> getServices(Context context, boolean isOlderVersion) {
		List<Class<? extends Service>> services = new ArrayList<>();
		Class<? extends Service> jobClass = null;
		if (isOlderVersion) {
			jobClass = loadJobClass();
		}
		if (jobClass != null) {
			PackageManager manager = context.getPackageManager();
			boolean isAvailable = isServiceAvailable(jobClass, manager, context);
			if (isAvailable) {
				services.add(jobClass);
			}
		}
		// These two are appended without a package-manager check. For example, isOlderVersion true
		// with GlassboxJobX declared gives [GlassboxJobX, GlassboxJob, SoltefenService]; otherwise
		// the list holds just the last two.
		services.add(GlassboxJob.class);
		services.add(SoltefenService.class);
		return services;
	}

	public Class<? extends Service> findAvailableService() {
		// Only a found service is cached. A null result is not, so later calls query the package
		// manager again.
		if (cachedService != null) {
			return cachedService;
		}
		PackageManager manager = context.getPackageManager();
		for (Class<? extends Service> service : services) {
			if (isServiceAvailable(service, manager, context)) {
				cachedService = service;
				return service;
			}
		}
		return null;
	}

	public static boolean isServiceAvailable(Class<? extends Service> c,
	                                          PackageManager manager,
	                                          Context context) {
		try {
			Intent intent = new Intent(context, c);
			// The explicit intent resolves when the class is declared as a service of the app; any
			// exception counts as unavailable.
			List<ResolveInfo> resolveInfos = manager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return resolveInfos.size() > 0;
		} catch (Exception e) {
			LOG.log('e', "Exception when trying to verify existence of service %s", e, c);
			return false;
		}
	}

	/**
	 * Each of the caught loading, linking or cast errors is logged and yields null, which makes
	 * getServices skip this candidate.
	 */
	public static Class<? extends Service> loadJobClass() {
		try {
			String className = "com.soltefen.mobile.GlassboxJobX";
			Class<?> rawClass = Class.forName(className);
			@SuppressWarnings("unchecked")
			Class<? extends Service> jobClass = (Class<? extends Service>) rawClass;
			return jobClass;
		} catch (ClassNotFoundException e) {
			LOG.log('e', "Failed obtaining class GlassboxJobX", e);
		} catch (ClassCastException e) {
			LOG.log('e', "Unexpected error, attempted extraction of GlassboxJobX and got something else", e);
		} catch (NoClassDefFoundError e) {
			LOG.log('e', "Failed obtaining class GlassboxJobX", e);
		} catch (VerifyError e) {
			LOG.log('e', "Could not verify GlassboxJobX", e);
		}
		return null;
	}
}
