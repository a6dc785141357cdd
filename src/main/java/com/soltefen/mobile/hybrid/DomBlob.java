package com.soltefen.mobile.hybrid;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.dispatch.DispatchTotals;
import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.service.ConfigRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A captured DOM blob, made of:
 * <ul>
 *     <li>{@linkplain #getEncodingType()} the payload encoding, which defines the payload size and data type</li>
 *     <li>{@linkplain #getPayload()} the payload itself</li>
 *     <li>{@linkplain #getUrl()} the url of the blob</li>
 *     <li>{@linkplain #getHeaders()} the headers of the blob</li>
 * </ul>
 */
@Deprecated
public class DomBlob implements EventConfig, Parcelable {
	public static final int ENCODING_FORM_URL = 1;
	public static final int ENCODING_GZIP = 2;

	public static Map<String, Integer> ENCODING_NAMES = new HashMap<>();
	static {
		ENCODING_NAMES.put("formUrl", ENCODING_FORM_URL);
		ENCODING_NAMES.put("gzip", ENCODING_GZIP);
	}

	public final String url;
	public final Object payload; // either a string or a byte[] depending on encoding scheme.
	public final Map<String, String> headers;
	public final int encodingType;

	public DomBlob(String url, Map<String, String> headers, Integer encodingType, Object payLoad) {
		this.url = url;
		this.headers = headers;
		this.encodingType = encodingType != null ? encodingType : ENCODING_FORM_URL;
		this.payload = payLoad;
	}

	public int getEncodingType() {
		return encodingType;
	}

	@Override
	public int getPayloadKind() {
		return 1;
	}

	@Override
	public int getSize() {
		return -1;
	}

	@Override
	public void setEnabled(boolean enabled) {

	}

	@Override
	public boolean send(ConfigRequest request, DispatchTotals totals) {
		if(headers.containsKey("Cookie")) {
			String cookie = headers.get("Cookie");
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getSessionId() {
		return "NO_ID";
	}

	@Override
	public int getWeight() {
		int payloadSize = getPayloadSize();
		int urlSize = url != null ? url.getBytes().length : 0;
		int headersSize = 0;
		if(headers != null) {
			for(Map.Entry<String, String> entry : headers.entrySet()) {
				headersSize += entry.getKey().getBytes().length + entry.getValue().getBytes().length;
			}
		}

		return payloadSize + urlSize + headersSize;
	}

	public final int getPayloadSize() {
		if (ENCODING_GZIP == encodingType && payload instanceof byte[] ) {
			return ((byte[])payload).length;
		}
		if (ENCODING_FORM_URL == encodingType && payload instanceof String) {
			return ((String)payload).getBytes().length;
		}
		return 0;
	}

	public Object getPayload() {
		return payload;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		dest.writeString(url);
		Bundle headersBundle = new Bundle();
		for (Map.Entry<String, String> entry : (headers == null ? Collections.<String, String>emptyMap() : headers).entrySet()) {
			headersBundle.putString(entry.getKey(), entry.getValue());
		}
		dest.writeBundle(headersBundle);
		dest.writeInt(encodingType);
		if (ENCODING_GZIP == encodingType) {
			if (!(payload instanceof byte[]) && payload != null) {
				throw new IllegalArgumentException(String.format("Unsupported object type for blob type %s encoding type GZIP", payload.getClass()));
			}

			dest.writeInt(payload != null ? ((byte[])payload).length : 0);
			dest.writeByteArray((byte[]) payload);
		}
		else if (ENCODING_FORM_URL == encodingType) {
			if (!(payload instanceof String) && payload != null) {
				throw new IllegalArgumentException(String.format("Unsupported object type for blob type %s encoding type FORM-URL", payload.getClass()));
			}

			dest.writeString((String)payload);
		}
		else {
			throw new IllegalArgumentException(String.format("Unsupported object type for blob type %s encoding type %d", payload != null ? payload.getClass() : "NULL", encodingType));
		}
	}

	public String getUrl() {
		return url;
	}

	public static final Creator<DomBlob> CREATOR = new Parcelable.Creator<DomBlob>() {
		public DomBlob createFromParcel(android.os.Parcel source) {
			String url = source.readString();
			Bundle headersBundle = source.readBundle(this.getClass().getClassLoader());
			Map<String, String> headers = new HashMap<String, String>();
			for (String key : headersBundle.keySet()) {
				headers.put(key, headersBundle.getString(key));
			}

			int encoding = source.readInt();
			Object payload;
			if (ENCODING_GZIP == encoding) {
				int length = source.readInt();
				byte[] bytes = new byte[length];
				if (length > 0) {
					source.readByteArray(bytes);
				}
				payload = bytes;
			} else {
				payload = source.readString();
			}
			return new DomBlob(url, headers, encoding, payload);

		}

		public DomBlob[] newArray(int size) {
			return new DomBlob[size];
		}
	};
}
