package com.soltefen.mobile.payload;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActionPayload implements JsonSerializable {

    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PARAMETERS = "parameters";
    /**
     * Type codes missing from this map are reported as "basic".
     */
    public static final Map<Integer, String> TYPE_NAMES = new HashMap<>();
    static {
        TYPE_NAMES.put(0, "basic");
        TYPE_NAMES.put(1, "timer");
    }

    public final JSONObject json;

    public ActionPayload(String actionName , int type , Map<String , Object> parameters) {
        json = new JSONObject();
        JsonUtils.putValueSafe(json, KEY_NAME, actionName);
        // Action Type by default would always be in the json, if the actual name is not suitable for the current type, replace with valid name example "basic"
        JsonUtils.putValueSafe(json, KEY_TYPE, typeName(type));
        // With null parameters the "parameters" key is left out entirely.
        if (parameters != null) {
            JSONObject temp = new JSONObject(parameters);
            JsonUtils.putValueSafe(json, KEY_PARAMETERS, temp);
        }
    }

    /**
     * Example: typeName(1) is "timer", while typeName(7) falls back to TYPE_NAMES.get(0), "basic".
     */
    public final String typeName(int type) {
        final String name = TYPE_NAMES.get(type);
        return name == null ? TYPE_NAMES.get(0) : name;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

}
