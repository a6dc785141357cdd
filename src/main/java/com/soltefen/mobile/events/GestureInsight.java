/*
 * Holds one detected gesture pattern (its type, whether a sequence started, and a sequence
 * counter) and renders it as a JSONObject, which toString also uses.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GestureInsight implements JsonSerializable {
    public static final String TOO_MANY_TILTS_NAME = "tooManyTilts";
    public static final String RAGE_CLICK_NAME = "rageClick";
    public static final String DEAD_CLICK_NAME = "deadClick";
    public static final String ZOOM_NAME = "zoom";
    public static final String FORM_VALIDATION_NAME = "formValidation";

    public final InsightType type;
    public final Boolean sequenceStarted;
    public final Integer sequenceCounter;

    public static Logger LOG = LogFactory.getLogger(GestureInsight.class);

    public GestureInsight(InsightType type, Boolean sequenceStarted, Integer sequenceCounter) {
        this.type = type;
        this.sequenceStarted = sequenceStarted;
        this.sequenceCounter = sequenceCounter;
    }

    @Override
    public JSONObject toJson(){
        JSONObject json = new JSONObject();

        // JSONObject.put removes the key when the value is null, so null fields are left out of
        // the output rather than written as null.
        try {
            json.put("type", this.type);
            json.put("sequenceStarted", this.sequenceStarted);
            json.put("sequenceCounter", this.sequenceCounter);
        } catch (JSONException e) {
            // The failure is only logged, and whatever was put before it is still returned.
            LOG.log('e', "field to parse to JSONObject", e);
        }

        return json;
    }

    /**
     * Unboxes the Integer field, so it throws NullPointerException when the insight was built with
     * a null counter; isSequenceStarted has the same rule for its Boolean.
     */
    public int getSequenceCounter() {
        return this.sequenceCounter;
    }

    public InsightType getType() {
        return this.type;
    }

    public boolean isSequenceStarted() {
        return this.sequenceStarted;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    /**
     * Each constant carries one of the name constants above, exposed through value and getValue.
     */
    public enum InsightType {
        TOO_MANY_TILTS(TOO_MANY_TILTS_NAME),
        RAGE_CLICK(RAGE_CLICK_NAME),
        DEAD_CLICK(DEAD_CLICK_NAME),
        ZOOM(ZOOM_NAME),
        FORM_VALIDATION_ERROR(FORM_VALIDATION_NAME);

        public String value;

        InsightType(String value) {
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }
    }
}
