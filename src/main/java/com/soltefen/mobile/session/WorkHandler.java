/*
 * Executes background work requests that carry session events for dispatch. initialize must run
 * first: it bootstraps the session, may publish the context to AppContextHolder and loads stored
 * configuration, and its outcome gates handleWork. handleWork turns the incoming map into a
 * ServiceRequest through processRequest, which takes events inline, from the event store or from a
 * shared static list. The RequestProcessor then dispatches them, and the reply goes back through
 * the request's ResultReceiver as a bundle built by sendResult.
 */
package com.soltefen.mobile.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.soltefen.mobile.crawl.EventStore;
import com.soltefen.mobile.crawl.ReportStoreFactory;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.events.BatchSizePolicy;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.events.ParcelableEvent;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.service.RequestProcessor;
import com.soltefen.mobile.service.ServiceRequest;
import com.soltefen.mobile.service.SessionBootstrap;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.ObjectUtils;
import com.soltefen.mobile.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkHandler {

	public static final Logger LOG = LogFactory.getLogger(WorkHandler.class);

	/**
	 * Read through isInitialized by handleWork; while false, requests are answered with FAILURE.
	 */
	public boolean initialized = false;
	public boolean setupDone = false;
	/**
	 * Created lazily by getSession or injected with setSession.
	 */
	public EventStore session;
	public Class contextClass;
	public RequestProcessor metadataStore;
	public WeakReference<Context> contextRef;

	public WorkHandler(Context context) {
		// With a null context, contextRef, metadataStore and contextClass all stay null.
		if (context != null) {
			contextRef = new WeakReference<>(context);
			metadataStore = new RequestProcessor(context);
			contextClass = context.getClass();
		}
	}

	/**
	 * Copies entries as strings; an empty map gives an empty bundle.
	 */
	public static Bundle toBundle(Map<String, String> map) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			bundle.putString(entry.getKey(), entry.getValue());
		}
		return bundle;
	}

	public static EventConfig toEvent(Parcelable parcelable) {
		// EventConfig is used as is, ParcelableEvent is unwrapped, and any other type, including
		// null, maps to null.
		if (parcelable instanceof EventConfig) {
			return (EventConfig)parcelable;
		} else if (parcelable instanceof ParcelableEvent) {
			return ((ParcelableEvent)parcelable).getEvent();
		}
		return null;
	}

	public final EventStore getSession() {
		Context context = contextRef.get();
		// The store is built at most once while the context is alive. If the context was collected
		// and no store exists yet, null is returned.
		if (session == null && context != null) {
			ReportStoreFactory factory = new ReportStoreFactory(context);
			session = factory.createStore();
		}
		return session;
	}

	public final List<Event> fetchEvents(String sessionId, List<Integer> ids) {
		if (getSession() != null) {
			return (List<Event>) getSession().loadEvents(sessionId, ids);
		}
		return null;
	}

	public void sendResult(ResultReceiver resultReceiver,
	                DispatchResult result,
	                Map<String, String> sessionTokens,
	                Map<String, String> additionalTokens,
	                int requestType) {
		// Without both a receiver and a result, nothing is sent and only an error is logged.
		if (resultReceiver != null && result != null) {
			Bundle b = new Bundle();
			b.putBoolean("result", result.isAccepted());
			// securityBreach is present only when the result reports the session ended; it is
			// never written as false.
			if (result.isEnded()) {
				b.putBoolean("securityBreach", true);
			}
			b.putInt("completedEvents", result.getEventCount());
			b.putInt("duration", result.getDuration());
			b.putInt("size", result.getSize());
			b.putInt("Request", requestType);

			if (sessionTokens != null && !sessionTokens.isEmpty()) {
				b.putBundle("token", toBundle(sessionTokens));
			}
			if (additionalTokens != null && !additionalTokens.isEmpty()) {
				b.putBundle("additionalToken", toBundle(additionalTokens));
			}
			String customData = result.getMessage();
			if (!TextUtils.isEmpty(customData)) {
				b.putString("customData", customData);
			}
			resultReceiver.send(Configs.REQUEST_CODE, b);
		} else {
			LOG.log('e', "Can't send result response resultReceiver is NULL ");
		}
	}

	public void setSession(EventStore s) {
		session = s;
	}

	public ServiceRequest<EventConfig> processRequest(Map<String, Object> data) {
		List events;
		// A missing request type becomes -1, which matches no case below and so yields an empty
		// event list.
		Integer requestType = (Integer)data.get("Request");
		if (requestType == null) {
			requestType = -1;
		}

		// Type 2 carries no events and returns before any list is built.
		if (requestType == 2) {
			return new ServiceRequest(2);
		}

		events = new ArrayList<>();
		switch (requestType) {
		case 0:
			// events passed in the request itself
			Object rawEvents = data.get("events");
			if (rawEvents instanceof List) {
				List<Parcelable> eventsIn = (List<Parcelable>)rawEvents;
				for (Parcelable rawEvent : eventsIn) {
					// toEvent adds entries of other parcelable types as null.
					events.add(toEvent(rawEvent));
				}
			}
			break;
		case 1:
			// events loaded from the store by their ids
			Object eventIds = data.get("event_ids");
			if (eventIds instanceof List) {
				List<Integer> ids = (List<Integer>)eventIds;
				// Returning null here, and on a missing session id, means no request is built.
				if (ids.isEmpty()) {
					LOG.log('w', "can't work with empty eventIds");
					return null;
				}
				Object sessionId = data.get("session");
				if (!(sessionId instanceof String)) {
					LOG.log('w', "can't work with empty sessionId");
					return null;
				}
				List<Event> loadedEvents = fetchEvents((String)sessionId, ids);
				if (loadedEvents != null) {
					events.addAll(loadedEvents);
				}
			} else {
				LOG.log('w', "can't work with empty eventIds");
				return null;
			}
			break;
		case 5:
			// events handed over through the shared list, which is cleared afterwards
			try {
				if (ServiceRequest.sharedEvents != null) {
					events.addAll(ServiceRequest.sharedEvents);
				}
			} finally {
				// Resetting in finally consumes the shared list once, even if copying it throws.
				ServiceRequest.sharedEvents = null;
			}
			break;

		}
		return new ServiceRequest(requestType, events);
	}

	public void initialize() {
		try {
			Context context = contextRef.get();
			if (context != null) {
				LOG.log('d', "%s Init", getClass().getSimpleName());
				SessionBootstrap bootstrap = new SessionBootstrap(context, contextClass, new HashMap<String, Object>());
				setupDone = bootstrap.start();
				// A failed bootstrap leaves an already held application context in place and skips
				// loading configuration.
				if (setupDone || AppContextHolder.isContextUnavailable()) {
					AppContextHolder.setContext(context);
					loadConfiguration();
				}
				LOG.log('d', "%s init successfully", getClass().getSimpleName());
				// Marks the handler initialized even when setupDone is false, so handleWork
				// proceeds whenever the context was available and nothing threw.
				initialized = true;
			} else {
				LOG.log('d', "Failed init %s, context is null", getClass().getSimpleName());
				initialized = false;
			}
		} catch (Exception e) {
			LOG.log('e', "Failed init %s", e, getClass().getSimpleName());
			initialized = false;
		}
	}

	public void handleWork(Map<String, Object> dataMap) {
		ResultReceiver resultReceiver;
		ServiceRequest<EventConfig> request = null;

		try {
			// If either lookup throws, the failure result is handed to sendResult with no
			// receiver, so it is only logged.
			resultReceiver = CollectionUtils.getValue(dataMap, "receiver", null);
			request = processRequest(dataMap);
		} catch (Exception e) {
			LOG.log('e', "Failed parsing work request using dataMap %s", e, ObjectUtils.mapToString(dataMap));
			DispatchResult result = DispatchResult.FAILURE;
			sendResult(null, result, metadataStore.getSessionTokens(), null, request == null ? -1 : request.getRequestType());
			return;
		}

		Configs.AppInfo metadata = null;

		try {
			metadata = CollectionUtils.getValue(dataMap, "agentMetadata", null);
		} catch (Exception e) {
			LOG.log('e', "Exception when trying to parse dataMap %s", e, ObjectUtils.mapToString(dataMap));
		}

		// Both the agent metadata and a receiver are needed. Without them a FAILURE is sent, which
		// reaches the caller only when the receiver exists.
		if (metadata == null || resultReceiver == null) {
			LOG.log('e', "cant parse agent metadata and resultReceiver using dataMap %s", ObjectUtils.mapToString(dataMap));
			sendResult(resultReceiver, DispatchResult.FAILURE, metadataStore.getSessionTokens(),
				metadataStore.getAdditionalTokens(), request == null ? CollectionUtils.getValue(dataMap, "Request", -1) : request.getRequestType());
			return;
		}

		DispatchResult result;
		try {
			if (!isInitialized()) {
				LOG.log('w', "Glassbox Job initialization process failed aborting service request...");
				result = DispatchResult.FAILURE;
			} else {
				// The batch policy is rebuilt from the current configuration on each request.
				BatchSizePolicy policy = BatchSizePolicy.fromConfig((ConfigNode)metadataStore.getService(11));
				result = metadataStore.processRequest(request, metadata, policy);
			}
			// Tokens are read after processing, so the reply carries the tokens as they stand
			// after dispatch.
			sendResult(resultReceiver, result, metadataStore.getSessionTokens(), metadataStore.getAdditionalTokens(), request.getRequestType());
		} catch (Exception e) {
			LOG.log('e', "Exception when trying to perform action %s", e, request == null ? -1 : request.getRequestType());
			// When no request was built, this falls back to the Request value in the map, default
			// -1.
			sendResult(resultReceiver, DispatchResult.FAILURE, metadataStore.getSessionTokens(),
				metadataStore.getAdditionalTokens(), request == null ? CollectionUtils.getValue(dataMap, "Request", -1) : request.getRequestType());
		}
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public final void loadConfiguration() {
		LOG.log('i', "Creating user configuration from storage");
		try {
			Context context = contextRef.get();
			if (context != null) {
				PreferenceStore store = new PreferenceStore(context);
				String userConfig = store.getStringOrNull("soltefen_configuration");
				// An absent or empty stored string keeps the default configuration; any exception
				// is logged and also falls back to it.
				if (!TextUtils.isEmpty(userConfig)) {
					new ConfigManager().loadConfiguration(userConfig, 1);
				} else {
					LOG.log('w', "No Configuration on preference storage, using default.");
				}
			} else {
				LOG.log('w', "context is null, using default config.");
			}
		} catch (Exception e) {
			LOG.log('e', "Exception %s when building configuration, using default config", e.getMessage());
		}
	}
}
