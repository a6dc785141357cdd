package com.soltefen.mobile.hybrid;

import android.graphics.Point;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses a JSON string into a {@link DomEvent} POJO
 */
public class DomEventParser {
    public static final String KEY_CLASS_NAME = "className";
    public static final String KEY_ACTION = "action";
    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_INPUT = "input";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_VISUAL_NAME = "visualName";
    public static DomEventParser INSTANCE = new DomEventParser();
    public static final String KEY_BEACON_VALUE = "beaconValue";
    public static final String KEY_DOCUMENT_SIZE = "documentSize";
    public static final String KEY_ACTION_DATA = "actionData";
    public static final String KEY_URL = "url";
    public static final String KEY_IS_SENSITIVE = "isSensitive";
    public static final Logger LOGGER = LogFactory.getLogger(DomEventParser.class);

    public static DomEventParser getInstance() {
        return INSTANCE;
    }

    public static ActionType parseActionType(String input){
        try {
            return ActionType.valueOf(input);
        } catch (IllegalArgumentException ignored) {}

        return ActionType.withLabel(input);
    }

    public final Point parsePoint(JSONObject source, String key) throws JSONException {
        if(!source.has(key)){
            return null;
        }

        JSONObject pointJson = source.getJSONObject(key);
        int x = pointJson.getInt("x");
        int y = pointJson.getInt("y");
        return new Point(x, y);
    }

    public DomEvent parseEvent(String message) {
        try {
            JSONObject event = new JSONObject(message);
            if (!event.has(KEY_ACTION)) {
                LOGGER.log('w', "DOM event without an action");
                return null;
            }
            String className = getStringOrNull(event, KEY_CLASS_NAME);
            ActionType actionType = parseActionType(getStringOrNull(event, KEY_ACTION));
            String input = getStringOrNull(event, KEY_INPUT);
            String visualName = getStringOrNull(event, KEY_VISUAL_NAME);
            String identifier = getStringOrNull(event, KEY_IDENTIFIER);
            long timestamp = event.getLong(KEY_TIMESTAMP);
            String beaconValue = getStringOrNull(event, KEY_BEACON_VALUE);
            Point documentSize = parsePoint(event,KEY_DOCUMENT_SIZE);
            String url = getStringOrNull(event, KEY_URL);
            Boolean sensitive = event.optBoolean(KEY_IS_SENSITIVE); // default value is false

            if(!event.has(KEY_ACTION_DATA)){
                return new DomEvent(className, actionType, identifier, visualName, input, timestamp, beaconValue, documentSize, url, sensitive);
            }
            JSONObject actionData = event.getJSONObject(KEY_ACTION_DATA);
            Point startPoint = parsePoint(actionData, "start");
            Point endPoint = parsePoint(actionData, "end");
            return new DomEvent(className, actionType, identifier, visualName, input, timestamp, beaconValue, documentSize, url, sensitive, startPoint, endPoint);
        } catch (JSONException e) {
            LOGGER.log('e', "Failed parsing json string exception %s", e.getMessage());
            return null;
        }
    }

    public final String getStringOrNull(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

}
