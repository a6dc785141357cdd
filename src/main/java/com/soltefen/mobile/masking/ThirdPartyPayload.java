/*
 * Holds the values extracted from one matched HTTP exchange and serializes them. toJson turns each
 * parameter map into a JSON object inside an array, then writes that array together with the
 * rule's type and URL matcher under fixed keys.
 */
package com.soltefen.mobile.masking;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

/**
 * Data holder class for third party payload event
 */
public class ThirdPartyPayload implements JsonSerializable {


    public static final String KEY_PARAMETERS = "parameters";
    public static final String KEY_TYPE = "type";
    public static final String KEY_URL_MATCHER = "urlMatcher";
    public final Collection<Map<String, Object>> parameters;
    public final String type;
    public final String urlMatcher;

    public ThirdPartyPayload(Collection<Map<String, Object>> properties, String type, String urlMatcher) {
        this.parameters = properties;
        this.type = type;
        this.urlMatcher = urlMatcher;
    }

    @Override
    public JSONObject toJson() {
        JSONObject payload = new JSONObject();
        JSONArray array = new JSONArray();

        // parameters must be non-null; an empty collection yields an empty array. Each map becomes
        // its own JSONObject through the map constructor.
        for (Map<String, Object> property : parameters) {
            JSONObject jsonProperty = new JSONObject(property);
            array.put(jsonProperty);
        }

        JsonUtils.putValueSafe(payload, KEY_PARAMETERS, array);
        JsonUtils.putValueSafe(payload, KEY_TYPE, type);
        JsonUtils.putValueSafe(payload, KEY_URL_MATCHER, urlMatcher);

        return payload;
    }
}
