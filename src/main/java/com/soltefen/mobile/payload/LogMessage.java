/*
 * Wraps a JSON object that describes one log record. The Builder writes id, timestamp, message,
 * errorMessage and prev into a single JSONObject, and build wraps that same object. The key names
 * match those that RemoteLogger uses for its events and entries.
 */
package com.soltefen.mobile.payload;

import android.text.TextUtils;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogMessage implements JsonSerializable {

    public JSONObject json;

    /**
     * Stores the given object by reference, and toJson and toString read it directly.
     */
    public LogMessage(JSONObject json) {
        this.json = json;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {

        private final static String KEY_ID = "id";
        private final static String KEY_TIMESTAMP = "timestamp";
        private final static String KEY_MESSAGE = "message";
        private final static String KEY_PREV = "prev";
        private final static String KEY_ERROR_MESSAGE = "errorMessage";

        public final JSONObject json;

        public Builder() {
            this(new JSONObject());
        }

        /**
         * Writes into the given object directly, so it can add fields to existing JSON.
         */
        public Builder(JSONObject json) {
            this.json = json;
        }

        public Builder setId(int id) {
            JsonUtils.putValueSafe(json, KEY_ID, id);
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            JsonUtils.putValueSafe(json, KEY_TIMESTAMP, timestamp);
            return this;
        }

        /**
         * An empty or null message is skipped, leaving the message key absent or unchanged.
         * setErrorMessage follows the same rule.
         */
        public Builder setMessage(String message) {
            if (!TextUtils.isEmpty(message)) {
               JsonUtils.putValueSafe(json, KEY_MESSAGE, message);
            }
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            if (!TextUtils.isEmpty(errorMessage)) {
                JsonUtils.putValueSafe(json, KEY_ERROR_MESSAGE, errorMessage);
            }
            return this;
        }

        /**
         * Each map becomes one JSONObject in order. An empty collection adds no prev key, and a
         * null collection throws a NullPointerException when the loop starts.
         */
        public Builder setPrevious(Collection<Map<String, Object>> previousMessages) {
            JSONArray previous = new JSONArray();
            for (Map<String, Object> prev : previousMessages) {
                previous.put(new JSONObject(prev));
            }
            if (previous.length() > 0) {
                JsonUtils.putValueSafe(json, KEY_PREV, previous);
            }
            return this;
        }

        /**
         * The built message shares the builder's JSONObject, so calling setters after build also
         * changes the built message.
         */
        public LogMessage build() {
            return new LogMessage(json);
        }
    }

}
