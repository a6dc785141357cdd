/*
 * Converts between React Native bridge collections and plain Java collections. toMap and toArray
 * call each other to turn a whole ReadableMap tree into nested HashMaps and ArrayLists.
 * toReadableMap goes the other way for one flat level only, turning each value into a bridge
 * primitive or a string. The bridge module uses the first for event payloads from JavaScript and
 * the second for configuration and token maps sent back.
 */
package com.evdevel;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ModuleHelpers {
    /**
     * Walks every key and converts by its bridge type tag, recursing through toMap and toArray for
     * nested maps and arrays. A JSON null becomes the four-letter string "null" and every number
     * becomes a Double, so {a:1, b:null} yields {a=1.0, b="null"}. An unrecognised type aborts the
     * whole conversion, with the key in the message.
     */
    static Map<String, Object> toMap(ReadableMap readableMap) {
        ReadableMapKeySetIterator readableMapIterator = readableMap.keySetIterator();

        Map<String, Object> map = new HashMap<>();

        while(readableMapIterator.hasNextKey()) {
            String key = readableMapIterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    map.put(key, "null");
                    break;
                case Boolean:
                    map.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    map.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                case Array:
                    ReadableArray readableArray = readableMap.getArray(key);
                    map.put(key, toArray(readableArray));
                    break;
                case Map:
                    map.put(key, toMap(readableMap.getMap(key)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }
        return map;
    }

    /**
     * Double is checked before Integer so each keeps its own bridge type, and other Number kinds
     * fall to putDouble, so 5L arrives as 5.0. Anything else, including nested maps or lists, is
     * sent as its toString text. A null value matches no branch, because instanceof is false for
     * null, so that key is left out.
     */
    static ReadableMap toReadableMap(Map<String, ? extends Object> map) {
        WritableMap writableMap = new WritableNativeMap();
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object object = entry.getValue();
            if (object instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) object);
            } else if (object instanceof Double) {
                writableMap.putDouble(key, (Double) object);
            } else if (object instanceof Integer) {
                writableMap.putInt(key, (Integer) object);
            } else if (object instanceof Number) {
                writableMap.putDouble(key, ((Number) object).doubleValue());
            } else if (object instanceof String) {
                writableMap.putString(key, (String) object);
            } else if (object instanceof Object) {
                writableMap.putString(key, object.toString());
            }
        }
        return writableMap;
    }

    /**
     * Keeps element order by index and applies the same per-type rules as toMap, so [1, null]
     * becomes [1.0, "null"]. An unknown element type aborts with the index in the message.
     */
    private static Collection<Object> toArray(ReadableArray readableArray) {
        List<Object> array = new ArrayList<>();

        for(int i = 0; i < readableArray.size(); i++) {
            switch(readableArray.getType(i)) {
                case Null:
                    array.add("null");
                    break;
                case Boolean:
                    array.add(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.add(readableArray.getDouble(i));
                    break;
                case String:
                    array.add(readableArray.getString(i));
                    break;
                case Array:
                    array.add(toArray(readableArray.getArray(i)));
                    break;
                case Map:
                    array.add(toMap(readableArray.getMap(i)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object at index: " + i + ".");
            }
        }
        return array;
    }
}
