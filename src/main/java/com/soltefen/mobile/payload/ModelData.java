package com.soltefen.mobile.payload;

import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.SanitizedJsonObject;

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
        // nested SanitizedJsonObjects (text extras) keep their slash placeholder when written by the outer object
        return json.toString().replace(SanitizedJsonObject.SLASH_PLACEHOLDER, "/");
    }
}
