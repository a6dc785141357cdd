package com.soltefen.mobile.hybrid;

import android.util.Base64;
import android.view.View;

import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.event.EventBus;
import com.soltefen.mobile.event.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Map;

/**
 * Parses events coming from a web view and dispatches them on the event bus.
 */
public class DomEventDispatcher {
	public final static Logger LOGGER = LogFactory.getLogger(DomEventDispatcher.class);
	public final DomEventParser parser;
	public final EventBus eventBus;
	public final AgentInfoProvider statsReporter;

	public DomEventDispatcher(DomEventParser parser, EventBus eventBus, AgentInfoProvider statsReporter) {
		this.parser = parser;
		this.eventBus = eventBus;
		this.statsReporter = statsReporter;
	}

	public static String extractSessionId(String message) {
		if (message == null) {
			return null;
		}
		String[] fields = message.split(";");
		for (String field : fields) {
			if (field.contains("_cls_s")) {
				String[] values = field.split("=");
				if (values.length == 2) {
					return values[1];
				}
			}
		}
		return null;
	}

	/**
	 * <p>Decodes a given value payload using the encoding type provided on the schema.</p>
	 * <p>If the encoding type is {@linkplain DomBlob#ENCODING_GZIP} and the payload is a {@linkplain String},</p>
	 * <p>it is decoded into a bytes array using the {@linkplain Base64#decode(String, int)} call</p>
	 *
	 * @param value    the value to be decoded
	 * @param encoding the encoding to be used while decoding the value @see {@linkplain DomBlob#ENCODING_GZIP}
	 * @return a byte[] for a string value with gzip encoding, otherwise the value itself.
	 */
	public final Object decodeValue(Object value, int encoding) {
		if (value == null) {
			return null;
		}

		if (DomBlob.ENCODING_GZIP == encoding && value instanceof String) {
			return Base64.decode((String) value, Base64.NO_WRAP);
		}

		return value;
	}

	public void dispatchWebViewEvent(String message, View webview) {
		if (webview != null) {
			DomEvent domEvent = parser.parseEvent(message);
			if (domEvent == null) {
				LOGGER.log('w', "could not parse event %s to object", message);
				return;
			}

			LOGGER.log('d', "onEvent [webview : %d; event : %s", webview.hashCode(), domEvent);
			EventInfo eventInfo = new EventInfo(webview);
			eventInfo.putProperty("dom", domEvent);
			eventBus.dispatch(EventBus.EventKind.WebViewEvent, eventInfo);
		}
	}

	/*
	 * Builds a DomBlob from the raw blob values and dispatches it
	 */
	public void dispatchDomBlobEvent(String url, Map<String, String> headers, String encodingType, String payLoad, View webView) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.log('d', "on dom blob event [url %s; headers : %s; mode %s; payLoad size %d]"
					, url
					, headers
					, encodingType
					, payLoad != null ? payLoad.length() : 0);
		}

		EventInfo eventInfo = new EventInfo(webView);
		int encoding = encodingType != null ? DomBlob.ENCODING_NAMES.get(encodingType) : DomBlob.ENCODING_FORM_URL;
		Object decodedValue = decodeValue(payLoad, encoding);
		DomBlob domBlobEvent = new DomBlob(url, headers, encoding, decodedValue);
		eventInfo.putProperty("dom", domBlobEvent);
		eventBus.dispatch(EventBus.EventKind.DomBlob, eventInfo);
	}

	/**
	 * Records the session id of the stats payload and dispatches a stats event
	 *
	 * @param sessionJson the session json
	 */
	public void onStatsEvent(String sessionJson) {
		processSession(sessionJson);
		eventBus.dispatch(EventBus.EventKind.Stats, EventInfo.NULLABLE_INSTANCE);
	}

	/*
	 * Passes the session id found in the payload, if any, to the stats reporter
	 */
	public void processSession(String sessionJson) {
		String sessionId = extractSessionId(sessionJson);
		if (sessionId != null) {
			statsReporter.setSessionId(sessionId);
		}
	}
}
