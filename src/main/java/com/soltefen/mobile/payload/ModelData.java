package com.soltefen.mobile.payload;

import com.soltefen.mobile.util.JsonUtils;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The metadata JSON of one event, numbered when the event is created.
 */
public class ModelData {

    public static final String KEY_EVENT_NUMBER = "eventNumber";
    public static final String KEY_CORRELATION_ID = "correlationId";

    public final JSONObject json;

    public ModelData(JSONObject json) {
        this.json = json;
    }

    public void setEventNumber(int eventNumber) {
        JsonUtils.putValueSafe(json, KEY_EVENT_NUMBER, eventNumber);
    }

    public void setCorrelationId(UUID correlationId) {
        JsonUtils.putValueSafe(json, KEY_CORRELATION_ID, correlationId == null ? null : correlationId.toString());
    }

    /** @return the metadata as JSON text */
    public String getDescription() {
        return json.toString();
    }
}
