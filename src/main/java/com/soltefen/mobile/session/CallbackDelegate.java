/*
 * Forwards each SessionCallback event to one target callback while shielding the caller from that
 * target's failures. setCallback stores the target weakly when it is a Context and strongly
 * otherwise. Each event method asks resolveCallback for the current target and skips the call when
 * there is none. Any Throwable the target throws is logged instead of propagating.
 */
package com.soltefen.mobile.session;

import android.content.Context;

import com.soltefen.mobile.SessionCallback;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * The callback delegate, maybe null, or just some other context that is capable of handling those callbacks.
 * We delegate those methods to avoid exceptions from the caller to affect the agent
 */
public class CallbackDelegate implements SessionCallback {

	public static final Logger LOG = LogFactory.getLogger(CallbackDelegate.class);

	/**
	 * Set only for Context targets. The garbage collector may clear the referent, after which
	 * events are silently dropped.
	 */
	public WeakReference<SessionCallback> callbackRef;
	/**
	 * Set only for non-Context targets; after setCallback at most one of this and callbackRef is
	 * non-null.
	 */
	public SessionCallback callback;

	/**
	 * Returns the strongly held callback, else the weakly held one.
	 */
	public SessionCallback resolveCallback() {
		if (callback != null) {
			return callback;
		}
		// Returns null once the weak referent has been collected.
		if (callbackRef != null) {
			return callbackRef.get();
		}
		return null;
	}

	public void setCallback(SessionCallback callback) {
		// Holding a Context weakly keeps this delegate from pinning an Activity or similar in
		// memory. Passing null takes the else branch and clears both fields, leaving no target.
		if (callback instanceof Context) {
			// that would be the case only when the Context is passed as the callback
			callbackRef = new WeakReference<SessionCallback>(callback);
			this.callback = null;
		} else {
			this.callback = callback;
			this.callbackRef = null;
		}
	}

	@Override
	public void onConfigurationUpdated(Map<String, Object> config) {
		SessionCallback callback = resolveCallback();
		// The callback is resolved once before the try, so the logged callback is the same
		// instance that was called.
		try {
			if (callback != null) {
				callback.onConfigurationUpdated(config);
			}
		} catch (Throwable e) {
			LOG.log('e', "Exception when notifying onConfigurationUpdated to callback %s using configuration %s", e, callback, config);
		}
	}

	@Override
	public void onSessionExcluded(String reason, Map<String, Object> config) {
		SessionCallback callback = resolveCallback();
		try {
			if (callback != null) {
				callback.onSessionExcluded(reason, config);
			}
		} catch (Throwable e) {
			LOG.log('e', "Exception when notifying onSessionExcluded to callback %s using configuration %s", e, callback, config);
		}
	}

	@Override
	public void onSessionFailed(Throwable e) {
		SessionCallback callback = resolveCallback();
		try {
			if (callback != null) {
				callback.onSessionFailed(e);
			}
		} catch (Throwable ex) {
			LOG.log('e', "Exception when notifying onSessionFailed to callback %s using fail reason %s", ex, callback, e);
		}
	}

	@Override
	public void onSessionInitialized() {
		SessionCallback callback = resolveCallback();
		try {
			if (callback != null) {
				callback.onSessionInitialized();
			}
		} catch (Throwable e) {
			LOG.log('e', "Exception when notifying onSessionInitialized to callback %s", e, callback);
		}
	}

	@Override
	public void onSessionStarted(Map<String, Object> config) {
		SessionCallback callback = resolveCallback();
		try {
			if (callback != null) {
				callback.onSessionStarted(config);
			}
		} catch (Throwable e) {
			LOG.log('e', "Exception when notifying onSessionStarted to callback %s using configuration %s", e, callback, config);
		}
	}

	@Override
	public void onSessionStopped() {
		SessionCallback callback = resolveCallback();
		try {
			if (callback != null) {
				callback.onSessionStopped();
			}
		} catch (Throwable e) {
			LOG.log('e', "Exception when notifying onSessionStopped to callback %s", e, callback);
		}
	}

	@Override
	public void onSessionWarning(String reason) {
		SessionCallback callback = resolveCallback();
		try {
			if (callback != null) {
				callback.onSessionWarning(reason);
			}
		} catch (Throwable e) {
			LOG.log('e', "Exception when notifying onSessionWarning to callback %s with warning %s", e, callback, reason);
		}
	}
}
