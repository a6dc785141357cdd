package com.soltefen.mobile.session;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Holds the application context weakly, so getContext can start throwing once the context has been
 * collected.
 */
public class AppContextHolder {

	public static WeakReference<Context> contextRef;

	/**
	 * Get the application context
	 * @return Application context object
	 */
	public static Context getContext() {
		Context context = contextRef != null ? contextRef.get() : null;
		if (context == null) {
			throw new NullPointerException("Application Context isn't available at this time");
		}
		return context;
	}

	public static void setContext(Context context) {
		// A null context is ignored and leaves any held reference in place; clearContext is the
		// only way to drop it.
		if (context != null) {
			contextRef = new WeakReference<Context>(context);
		}
	}

	/**
	 * Returns whether no context is currently held.
	 */
	public static boolean isContextUnavailable(){
		return contextRef == null || contextRef.get() == null;
	}

	/**
	 * clears the context reference
	 */
	public static void clearContext(){
		if (contextRef != null) {
			// Clears the referent but keeps the reference object, so isContextUnavailable reports
			// true afterwards.
			contextRef.clear();
		}
	}
}
