package com.soltefen.mobile.viewtree;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap keyed by class whose lookups also match keys that are supertypes of the requested class.
 * When several keys match, get returns the value of the most specific one.
 *
 * @param <V> - the value type
 */
public class AssignableClassMap<V> extends HashMap<Class<?>, V> {

    /**
     * A key that is not a Class can only match exactly.
     */
    @Override
    public boolean containsKey(Object key) {
        if (super.containsKey(key)) {
            return true;
        }
        if (!(key instanceof Class)) {
            return false;
        }
        Class<?> c = (Class) key;
        for (Class<?> entry : keySet()) {
            if (entry.isAssignableFrom(c)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(Object key) {
        V value = super.get(key);
        // An exact key mapped to null is treated as a miss and falls through to the supertype
        // search.
        if (value != null) {
            return value;
        }

        if (!(key instanceof Class)) {
            return null;
        }

        Class<?> c = (Class) key;
        Class res = null;


        for (Map.Entry<Class<?>, V> entry : entrySet()) {
            // Keeps a match only if it is a subtype of the best so far. Between unrelated matching
            // keys, such as two interfaces, HashMap iteration order decides which value is
            // returned.
            if (entry.getKey().isAssignableFrom(c) && (res == null || res.isAssignableFrom(entry.getKey()))) {
                res = entry.getKey();
                value = entry.getValue();
            }
        }


        return value;
    }
}
