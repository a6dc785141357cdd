/*
 * JSONObject subclass that records every key put into it and serializes only the recorded keys, in
 * the order held by the keys collection, through a FilteredJsonStringer built from values,
 * stringValues and excludedKeys. putEscaped stores values with "/" replaced by a placeholder, and
 * toString swaps placeholders back to "/" after stringing. fromJson copies an existing object key
 * by key, rebuilding nested objects as this class only under keys listed for exclusion. The
 * no-argument constructor uses empty filter settings; the four-argument one preloads content from
 * a map converted to JSON-compatible values.
 */
package com.soltefen.mobile.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@JsonStringerMarker
public class SanitizedJsonObject extends JSONObject {

    // JSON slash sanitation workaround from behind the scenes
    public static final String SLASH_PLACEHOLDER = "@@REPLACE_ME@@";

    // Track keys from originalJson
    public final Collection<String> keys;
    /**
     * values, stringValues and excludedKeys are stored as given and passed unchanged to
     * FilteredJsonStringer in toString.
     */
    public final Map<String, Object> values;
    public final Map<String, String> stringValues;
    public final Collection<String> excludedKeys;

    /**
     * Only nested JSONObjects whose key is in excludeContentKeys are rebuilt recursively; all
     * other values are stored as they are.
     */
    public static SanitizedJsonObject fromJson(JSONObject raw, Collection<String> excludeContentKeys) throws JSONException {
        Iterator<String> rawIt = raw.keys();
        SanitizedJsonObject newJson = new SanitizedJsonObject();
        while (rawIt.hasNext()) {
            String rawKey = rawIt.next();
            Object rawValue = raw.get(rawKey);
            if (rawValue instanceof JSONObject && excludeContentKeys.contains(rawKey)) {
                rawValue = fromJson((JSONObject) rawValue, excludeContentKeys);
            }
            // Goes through the overridden put, so the key is recorded for writeTo.
            newJson.put(rawKey, rawValue);
        }
        return newJson;
    }

    public SanitizedJsonObject() {
        // A HashSet does not keep insertion order, so output from this constructor follows hash
        // order.
        this.keys = new HashSet<>();
        this.excludedKeys = Collections.emptyList();
        this.values = Collections.emptyMap();
        this.stringValues = Collections.emptyMap();
    }

    public SanitizedJsonObject(Map<String, Object> values, Map<String, String> stringValues, Collection<String> excludedKeys) {
        this.keys = new HashSet<>();
        this.values = values;
        this.stringValues = stringValues;
        this.excludedKeys = excludedKeys;
    }

    public SanitizedJsonObject(Map<String, Object> originalAsJsonCompatible, Map<String, Object> values, Map<String, String> stringValues, Collection<String> excludedKeys) {
        // Jump through hoops to wrap map in JSON serializable containers.
        super(toJsonMap(originalAsJsonCompatible));
        // A LinkedHashSet keeps the source map's iteration order for output, even though toJsonMap
        // produced an unordered HashMap.
        this.keys = new LinkedHashSet<>(originalAsJsonCompatible.keySet());
        this.values = values;
        this.stringValues = stringValues;
        this.excludedKeys = excludedKeys;
    }

    /**
     * Converts recursively: primitives and strings pass through, enums become their name, and
     * collections and maps are converted element by element. Anything else, null included, becomes
     * JSONObject.NULL.
     */
    public static Object toJsonValue(Object value) {
        if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double || value instanceof Float
                || value instanceof Integer || value instanceof Long || value instanceof Short) {
            return value;

        } else if (value instanceof String) {
            return (String) value;

        } else if (value instanceof Enum) {
            return ((Enum) value).name();

        } else if (value instanceof Collection) {
            return toJsonList((Collection<?>) value);

        } else if (value instanceof Map) {
            Map<?, ?> rawMap = (Map) value;
            return toJsonMap(rawMap);

        } else {
            return NULL;
        }
    }

    public static Collection<Object> toJsonList(Collection<?> data) {
        Collection<Object> list = new ArrayList<>();
        for (Object o : data) {
            list.add(toJsonValue(o));
        }
        return list;
    }

    public static Map<String, Object> toJsonMap(Map<?, ?> data) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            final Object keyFromData = entry.getKey();
            // A non-String key, including a null key, is rejected with IllegalArgumentException.
            String key = keyFromData instanceof String ? (String) keyFromData : null;
            if (key == null) {
                throw new IllegalArgumentException("Only maps with String key are supported");
            }
            Object value = entry.getValue();
            map.put(key, toJsonValue(value));
        }
        return map;
    }

    public JSONObject putEscaped(String key, String value) throws JSONException {
        recordKey(key);
        // Every slash is replaced before storing so toString can restore it after stringing; a
        // null value is passed on as null.
        return super.put(key, value != null ? value.replace("/", SLASH_PLACEHOLDER) : null);
    }

    public final void recordKey(String key) {
        keys.add(key);
    }

    /**
     * Content held by the base object under a key that was never recorded is not written.
     */
    public final void writeTo(JSONStringer stringer) throws JSONException {
        stringer.object();

        for (String key : keys) {
            // A key that is recorded but no longer present is written as JSON null.
            Object value = has(key) ? get(key) : NULL;
            stringer.key(key).value(value);
        }

        stringer.endObject();
    }

    /**
     * Every typed put overload records the key before delegating, so all of them feed writeTo.
     */
    @Override
    public JSONObject put(String key, double value) throws JSONException {
        recordKey(key);
        return super.put(key, value);
    }

    @Override
    public JSONObject put(String key, int value) throws JSONException {
        recordKey(key);
        return super.put(key, value);
    }

    @Override
    public JSONObject put(String key, long value) throws JSONException {
        recordKey(key);
        return super.put(key, value);
    }

    @Override
    public JSONObject put(String key, Object value) throws JSONException {
        recordKey(key);
        return super.put(key, value);
    }

    @Override
    public JSONObject put(String key, boolean value) throws JSONException {
        recordKey(key);
        return super.put(key, value);
    }

    /**
     * Writes the recorded keys through a {@link FilteredJsonStringer} and restores escaped slashes.
     */
    @Override
    public String toString() {
        try {
            JSONStringer stringer = new FilteredJsonStringer(values, stringValues, excludedKeys);
            writeTo(stringer);

            // XXX JSON slash value sanitation re-write the JSON to allow for slash sanitation workaround
            String json = stringer.toString();
            // Restores the slashes hidden by putEscaped; any value that already contains the
            // placeholder text also gets "/" in its place.
            return json.contains(SLASH_PLACEHOLDER) ? json.replace(SLASH_PLACEHOLDER, "/") : json;

        } catch (JSONException e) {
            // Serialization failure yields null instead of a string.
            return null;
        }
    }
}
