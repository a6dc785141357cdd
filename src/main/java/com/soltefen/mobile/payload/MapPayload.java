/*
 * Turns a property map into a JSONObject once, in the constructor. toJson returns that same object
 * on every call.
 */
package com.soltefen.mobile.payload;

import com.soltefen.mobile.json.JsonSerializable;

import java.util.Map;

import org.json.JSONObject;

public class MapPayload implements JsonSerializable {

    public JSONObject json;

    public MapPayload(Map<String, Object> properties) {
        json = new JSONObject(properties);
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

}
