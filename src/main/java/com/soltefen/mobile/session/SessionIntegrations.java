package com.soltefen.mobile.session;

import android.net.Uri;
import android.text.TextUtils;

import com.soltefen.mobile.SessionCallback;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.service.Configs;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Session metadata read from config: the customer id and a list of integrations, each a map
 * holding an id and a domain.
 */
public class SessionIntegrations implements FeatureSource {

	public static final String INTEGRATIONS_KEY = "integrations";
	public static final String ID_KEY = "id";
	public static final String CUSTOMER_ID_KEY = "customerId";
	public static final String DOMAIN_KEY = "domain";

	public final Configs.AppInfo appConfig;
	public final AgentInfoProvider sessionInfo;

	public Collection<Map<String, String>> integrations;
	public String customerId;
	public final SessionCallback sessionCallback;

	public SessionIntegrations(SessionCallback sessionCallback, Configs.AppInfo appConfig, AgentInfoProvider sessionInfo) {
		this.sessionCallback = sessionCallback;
		this.appConfig = appConfig;
		this.sessionInfo = sessionInfo;
	}

	public String getCustomerId() {
		return customerId;
	}

	/**
	 * Searches for a domain by integration id.
	 */
	public String getDomain(String integrationId) {
		if (integrations != null && !integrations.isEmpty()) {
			for (Map<String, String> integration : integrations) {
				String id = integration.get(ID_KEY);
				// Ids match ignoring case, and the first match wins. Entries without an id never
				// match, and neither does a null integrationId.
				if (id != null && id.equalsIgnoreCase(integrationId)) {
					return integration.get(DOMAIN_KEY);
				}
			}
		}
		return null;
	}

	/**
	 * Building param map using current session metadata fields;
	 * only view type 0 also gets the customer id.
	 */
	public Map<String, String> buildParams(int viewType) {
		if (!isReady(viewType)) {
			return null;
		}

		final Map<String, String> params = new HashMap<>();
		params.put("appId", appConfig.getAppId());
		// reportUrl carries the app token.
		params.put("reportUrl", appConfig.getToken());
		params.put("sessionId", sessionInfo.getSessionId());

		// Only type 0 requires and includes customerId. For example, buildParams(1) holds only
		// appId, reportUrl and sessionId.
		if (viewType != 0) {
			return params;
		}
		params.put("customerId", getCustomerId());
		return params;
	}

	/**
	 * The link to the session: the domain of the first configured integration with the params of type 1
	 * (appId, reportUrl, sessionId) as query; null until they are ready or without an integration.
	 */
	public String getSessionLink() {
		Map<String, String> params = buildParams(1);
		// Only the first integration counts. If it has no id, getDomain returns null and no link
		// is built.
		String domain = integrations == null || integrations.isEmpty() ? null
				: getDomain(integrations.iterator().next().get(ID_KEY));
		if (params == null || TextUtils.isEmpty(domain)) {
			return null;
		}
		// Uri.Builder percent-encodes each value. For example, domain D gives
		// D?appId=A&reportUrl=T&sessionId=S.
		return Uri.parse(domain).buildUpon()
				.appendQueryParameter("appId", params.get("appId"))
				.appendQueryParameter("reportUrl", params.get("reportUrl"))
				.appendQueryParameter("sessionId", params.get("sessionId"))
				.build().toString();
	}

	@Override
	public void load(ConfigNode sessionConfig) {
		// A missing key leaves customerId null. A non-string value makes the cast throw
		// ClassCastException.
		customerId = (String) sessionConfig.get(CUSTOMER_ID_KEY);
		integrations = sessionConfig.getOrDefault(INTEGRATIONS_KEY, Collections.<Map<String, String>>emptyList());
		// Fires on every load with non-empty integrations, so repeated loads notify repeatedly.
		if (!integrations.isEmpty()) {
			// Notify listener that the session initialized only if integrations exist on the config
			sessionCallback.onSessionInitialized();
		}
	}

	/**
	 * Checking if all the required metadata is ready
	 * Returns true if all the required metadata fields exists
	 * Returns false, if not all the required metadata fields exists
	 */
	public boolean isReady(int viewType) {
		if (TextUtils.isEmpty(appConfig.getAppId()) ||
				TextUtils.isEmpty(appConfig.getToken()) ||
				TextUtils.isEmpty(sessionInfo.getSessionId())) {
			return false;
		}

		// Type 0 additionally needs a non-empty customer id. Every other type needs only the three
		// common fields.
		return viewType != 0 || !TextUtils.isEmpty(getCustomerId());
	}

	@Override
	public Collection<Integer> getRatios() {
		return ConfigNode.FEATURE_RATIOS;
	}
}
