package com.soltefen.mobile.payload;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.network.HttpPayload;
import com.soltefen.mobile.network.HttpTransaction;
import com.soltefen.mobile.util.JsonUtils;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A captured HTTP exchange as the payload of an event; bodies are cut to the maximal payload size.
 */
public class PayloadEnvelope implements JsonSerializable {

    public static final Charset UTF8 = Charset.forName("UTF-8");

    public final HttpTransaction transaction;
    public final int maxPayloadSize;

    public PayloadEnvelope(HttpTransaction transaction, int maxPayloadSize) {
        this.transaction = transaction;
        this.maxPayloadSize = maxPayloadSize;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putValueSafe(json, "url", transaction.getUrl());
        JsonUtils.putValueSafe(json, "method", transaction.getMethod());
        JsonUtils.putValueSafe(json, "statusCode", transaction.getResponseCode());
        JsonUtils.putValueSafe(json, "duration", transaction.getDuration());
        JsonUtils.putValueSafe(json, "startTime", transaction.getStartTime());
        JsonUtils.putValueSafe(json, "type", transaction.getType());
        JsonUtils.putValueSafe(json, "request", payloadToJson(transaction.getRequest()));
        JsonUtils.putValueSafe(json, "response", payloadToJson(transaction.getResponse()));
        return json;
    }

    public final JSONObject payloadToJson(HttpPayload payload) {
        if (payload == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        if (payload.getHeaders() != null) {
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : payload.getHeaders().entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    JsonUtils.putValueSafe(headers, header.getKey(), new JSONArray(header.getValue()));
                }
            }
            JsonUtils.putValueSafe(json, "headers", headers);
        }
        byte[] body = payload.getBody();
        if (body != null) {
            boolean truncated = body.length > maxPayloadSize;
            int length = truncated ? maxPayloadSize : body.length;
            JsonUtils.putValueSafe(json, "body", new String(body, 0, length, UTF8));
            JsonUtils.putValueSafe(json, "truncated", truncated);
        }
        JsonUtils.putValueSafe(json, "compressed", payload.isCompressed());
        JsonUtils.putValueSafe(json, "timestamp", payload.getTimestamp());
        return json;
    }
}
