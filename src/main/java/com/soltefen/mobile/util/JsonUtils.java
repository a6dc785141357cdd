/*
 * Static helpers around org.json: typed getters that fall back instead of throwing, recursive
 * conversion of JSONObject and JSONArray into plain Java maps and lists, JSON forms of Android
 * Point, Rect and color values, and log text built through SanitizedJsonObject. toMap and toList
 * call each other to unwrap any depth of nesting. resolveNestedJson uses them, through
 * parseObjectValue and parseArrayValue, to replace string values holding JSON text with parsed
 * structures in place. The safe getters and put helpers log their failures through the shared
 * logger rather than propagating them.
 */
package com.soltefen.mobile.util;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static final Logger logger = LogFactory.getLogger(JsonUtils.class);
    
    /**
     * Returns defaultValue when the key is missing or its value cannot be read as a number,
     * because getDouble throws JSONException in those cases.
     */
    public static double safeGetDouble(final JSONObject object, final String key, final double defaultValue){
        double result = defaultValue;
        try {
            result = object.getDouble(key);
        } catch (JSONException e) {
            logger.log('e', "JsonUtils.safeGetInt exception %s for object : %s; key :%s; defaultValue %s", e.getMessage(), object,key, defaultValue);
        }
        return result;
    }

    /**
     * getInt coerces numbers and numeric strings, so a stored 3.7 yields 3. A missing or
     * non-numeric value yields defaultValue.
     */
    public static int safeGetInt(final JSONObject object, final String key, final int defaultValue){
        int result = defaultValue;
        try {
            result = object.getInt(key);
        } catch (JSONException e) {
            logger.log('e', "JsonUtils.safeGetInt exception %s for object : %s; key :%s; defaultValue %s", e.getMessage(), object,key, defaultValue);
        }
        return result;
    }

    /**
     * Returns null, not a default, when the key is missing or the value is not a boolean or the
     * text "true" or "false". Callers must check for null before unboxing.
     */
    public static Boolean safeGetBoolean(final JSONObject object, final String key) {
        Boolean result = null;
        try {
             result = object.getBoolean(key);
        } catch (JSONException e) {
            logger.log('e', "JsonUtils.safeGetString exception %s for object : %s; key :%s", e.getMessage(), object,key);
        }
        return result;
    }

    /**
     * Replaces null with the literal text "NULL" so it prints visibly when formatted. Any non-null
     * value is returned unchanged.
     */
    public static Object orNullString(Object value) {
        if (value != null) {
            return value;
        }
        return "NULL";
    }

    public static String toLogString(Map<String, Object> map, Collection<String> excludedKeys) {
        // Passes the map, two empty maps for the middle arguments and excludedKeys to
        // SanitizedJsonObject, and returns that object's text.
        return new SanitizedJsonObject(map, Collections.<String, Object>emptyMap(), Collections.<String, String>emptyMap(), excludedKeys).toString();
    }
    
    public static String toLogString(Map<String, Object> map, Map<String, String> delegates, Collection<String> excludedKeys) {
        // Same as the two-argument form, except that delegates is passed as the third constructor
        // argument.
        return new SanitizedJsonObject(map, Collections.<String, Object>emptyMap(), delegates, excludedKeys).toString();
    }

    /**
     * Transform a json array to list instance
     * @param jsonArray JsonArray instance to transform
     * @return List representation of provided array
     */
    public static List<Object> toList(JSONArray jsonArray) throws JSONException {
        // Nested arrays and objects are converted recursively through toList and toMap, so the
        // result holds only lists, maps and leaf values. Leaves such as JSONObject.NULL are kept
        // as they are.
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Transform json text to map instance
     * @param jsonText Json text to parse
     * @return Map instance
     */
    public static Map<String, Object> parseJsonMap(String jsonText) throws JSONException {
        // Throws JSONException when the text is not a JSON object, for example when it is an
        // array.
        return toMap(new JSONObject(jsonText));
    }

    /**
     * Convert a collection of Rect objects to json array
     * @param rectangles A collection of Rect Objects to convert
     * @return JsonArray of the converted rect objects.
     */
    public static JSONArray rectsToJsonArray(Collection<Rect> rectangles) {
        // A null collection yields null rather than an empty array. An empty collection yields an
        // empty array.
        if (rectangles == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for(Rect rect : rectangles) {
            jsonArray.put(rectToJson(rect));
        }

        return jsonArray;
    }

    /**
     * Json representation of point object
     * @param point to convert
     * @return JSON point object instance
     * */
    public static JSONObject pointToJson(Point point){
        JSONObject jsonPoint = new JSONObject();

        // If a put fails, the object is returned with whatever keys were stored before the
        // failure.
        try {
            jsonPoint.put("x", point.x);
            jsonPoint.put("y", point.y);
        } catch (JSONException e) {
            logger.log('e', "Failed creating json point object", e);
        }

        return jsonPoint;
    }

    /**
     * Same x and y keys as pointToJson, plus w and h taken directly from the arguments.
     */
    public static JSONObject pointAndSizeToJson(Point point, int width, int height){
        JSONObject jsonPoint = new JSONObject();

        try {
            jsonPoint.put("x", point.x);
            jsonPoint.put("y", point.y);
            jsonPoint.put("w", width);
            jsonPoint.put("h", height);

        } catch (JSONException e) {
            logger.log('e', "Failed creating json point object", e);
        }

        return jsonPoint;
    }

    /**
     * Json representation of rect object
     * @param rect to convert
     * @return JSON rect object instance
     * */
    public static JSONObject rectToJson(Rect rect){
        // Width and height are derived from the edges, so Rect(10, 20, 110, 70) becomes x 10, y
        // 20, w 100, h 50.
        if (rect==null) return null;

        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("x", rect.left);
            json.put("y", rect.top);
            json.put("h", rect.bottom - rect.top);
            json.put("w", rect.right - rect.left);
        } catch (JSONException e) {
            logger.log('e', "Failed creating json point object", e);
            // Unlike colorToJson, a failure here returns null instead of a partly filled object.
            return null;
        }

        return json;
    }

    public static JSONObject colorToJson(Integer color){
        if (color == null) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject();
            // Colour channels are written as 0 to 255 integers, and alpha is scaled to a 0 to 1
            // float. For example, ARGB 0x80FF0000 gives r 255, g 0, b 0 and a 128/255, about
            // 0.502.
            json.put("r", Color.red(color));
            json.put("g", Color.green(color));
            json.put("b", Color.blue(color));
            json.put("a", Color.alpha(color)/255f);
        } catch (JSONException e) {
            logger.log('e', "Failed creating json point object", e);
        }

        return json;
    }

    /**
     * Copy the content of a JSONObject
     * @param source The JSONObject to copy
     * @return The copy of the JSONObject, or the source itself if copying fails
     */
    public static JSONObject copyJson(JSONObject source){
        try {
            // Deep copy by serialising and reparsing. Any exception returns the source itself, so
            // a null source returns null and the caller may receive the original, not a copy.
            return new JSONObject(source.toString());
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * store given value if the key and the value are not null.
     * @param object The JSONObject containing the data.
     * @param key The key of value
     * @param value The value to store
     */
    public static void putString(SanitizedJsonObject object, String key, String value) {
        // A null key or value is skipped silently, so the object is left unchanged.
        if(key != null && value != null) {
            try {
                object.putEscaped(key, value);
            } catch (JSONException e) {
                logger.log('e', "Failed insert value %s for key %s to object %s", e, value, key, object);
            }
        }
    }

    public static void resolveNestedJson(Map<String, Object> map) {
        // Only values that start exactly with "{" or "[" are parsed, so " {" with a leading space
        // stays a string. Each put replaces the value of a key that already exists, so the key set
        // does not change while it is being iterated.
        for(String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof String) {
                try {
                    String jsonString = (String) value;
                    if (jsonString.startsWith("{")) {
                        parseObjectValue(map, key);
                    }
                    else if (jsonString.startsWith("[")) {
                        parseArrayValue(map, key);
                    }
                } catch (JSONException e) {
                    // ok, this was not json
                }
            }
        }
    }

    public static void parseArrayValue(Map<String, Object> map, String key) throws JSONException {
        // The value under key must be a String, or the cast throws ClassCastException. On a
        // JSONException the map entry is left untouched.
        Object result = toList(new JSONArray((String) map.get(key)));
        map.put(key, result);
    }

    public static void putValueSafe(JSONObject object, String key, Object value) {
        // A null key or value is skipped. Put failures, such as a non-finite number, are logged
        // and leave the object unchanged.
        if(key != null && value != null) {
            try {
                object.put(key, value);
            } catch (JSONException e) {
                logger.log('e', "Failed insert value %s for key %s to object %s", e, value, key, object);
            }
        }
    }

    /**
     * Returns null when the key is missing or the value cannot be read as a long, mirroring
     * safeGetBoolean.
     */
    public static Long safeGetLong(final JSONObject object, final String key) {
        Long result = null;
        try {
             result = object.getLong(key);
        } catch (JSONException e) {
            logger.log('e', "JsonUtils.safeGetString exception %s for object : %s; key :%s", e.getMessage(), object,key);
        }
        return result;
    }

    /**
     * Transform a json object to map instance
     * @param jsonObject JsonObject instance to transform
     * @return Map representation of provided object
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        // A HashMap is used, so the source key order is not preserved.
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static void parseObjectValue(Map<String, Object> map, String key) throws JSONException {
        // Requires a String value under key. Object counterpart of parseArrayValue.
        Object result = toMap(new JSONObject((String) map.get(key)));
        map.put(key, result);
    }

    public static String safeGetString(final JSONObject object, final String key) {
        String result = null;
        try {
            // getString converts non-string values to text, so 5 is returned as "5". Only a
            // missing key gives null.
            result = object.getString(key);
        } catch (JSONException e) {
            logger.log('e', "JsonUtils.safeGetString exception %s for object : %s; key :%s", e.getMessage(), object,key);
        }
        return result;
    }

    /**
     * Transform a json object to map instance
     * @param jsonObject JsonObject instance to transform
     * @return Map representation of provided object
     */
    public static Map<String, String> toStringMap(JSONObject jsonObject) throws JSONException {
        // Every value is flattened to a string, so nested objects and arrays come back as their
        // JSON text rather than as maps or lists. Despite the matching doc text, this differs from
        // toMap.
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext();) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }
}
