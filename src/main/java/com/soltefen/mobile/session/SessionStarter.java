/*
 * Turns a loaded session configuration into one session outcome on the callback: started, possibly
 * followed by a warning, or excluded with a reason. Loading errors reported through onError are
 * passed on as a session failure.
 */
package com.soltefen.mobile.session;

import android.text.TextUtils;

import com.soltefen.mobile.SessionCallback;
import com.soltefen.mobile.agent.ErrorReportingListener;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.RecordingPolicy;

import java.util.Collection;
import java.util.Map;

/**
 * This class is responsible to determine whether to start a session or an error should be sent to the client of the agent.
 *
 */
public class SessionStarter implements ErrorReportingListener {

	public static final String NOT_MONITORED_MESSAGE = "Session configured to not be monitored";
	public static final String FILTERED_MESSAGE = "Device type is filtered out due to configuration";
	public static final String WIFI_ONLY_MESSAGE = "Session configured to be monitored on WiFi only";
	public static final String WARN_MESSAGE_KEY = "warnMsg";
	public final ConfigManager sessionInfo;
	public final RecordingPolicy network;
	public final SessionCallback callback;

	public SessionStarter(ConfigManager sessionInfo,
	                      RecordingPolicy network,
	                      SessionCallback callback) {
		this.sessionInfo = sessionInfo;
		this.network = network;
		this.callback = callback;
		// The fields are assigned before this check, but a null callback still aborts
		// construction.
		if (callback == null) {
			throw new NullPointerException("expecting session callback");
		}
	}



	@Override
	public void load(ConfigNode config) {
		Map<String, Object> raw = sessionInfo.getRawConfiguration();
		// An absent monitorSession flag counts as false, so the session is excluded.
		boolean monitorSession = config.getOrDefault("monitorSession", Boolean.FALSE);
		if (monitorSession) {
			callback.onSessionStarted(raw);
			String warn = (String)config.get(WARN_MESSAGE_KEY);
			// The warning is sent only after onSessionStarted, and only when warnMsg is non-empty.
			if (!TextUtils.isEmpty(warn)) {
				callback.onSessionWarning(warn);
			}
		} else {
			String excludeReason;
			// Reasons are checked in order and the first match wins. For example, monitorSession
			// false, recording allowed and isDeviceMonitored absent (default true) gives
			// NOT_MONITORED_MESSAGE.
			if (!network.canRecord()) {
				excludeReason = WIFI_ONLY_MESSAGE;
			} else if (!config.getOrDefault("isDeviceMonitored", Boolean.TRUE)) {
				excludeReason = FILTERED_MESSAGE;
			} else {
				excludeReason = NOT_MONITORED_MESSAGE;
			}
			// The callback receives the raw configuration map, not the ConfigNode.
			callback.onSessionExcluded(excludeReason, raw);
		}

	}

	@Override
	public void onError(Throwable e) {
		callback.onSessionFailed(e);
	}

	@Override
	public Collection<Integer> getRatios() {
		return ConfigNode.SESSION_RATIOS;
	}
}
