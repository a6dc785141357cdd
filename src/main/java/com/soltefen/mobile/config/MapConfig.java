/*
 * ConfigNode backed by a nested map of JSON-like values, where dot separated paths such as "a.b"
 * walk into nested maps. lookup resolves paths and caches found leaf values per path;
 * getOrDefault, get, getNumber and subConfig all go through it, while contains, remove, put,
 * getCollectionOrDefault and getChildren only see top-level keys. merge deep-copies this node
 * through a JSON round trip and folds another node's map into the copy, and getValueOrDefault
 * answers from the MaskingConfig provider rather than from this map.
 */
package com.soltefen.mobile.config;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.MaskingConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;

public class MapConfig implements ConfigNode {
    public static final Logger LOG = LogFactory.getLogger(MapConfig.class);
    public static final Pattern DOT_PATTERN = Pattern.compile("\\.");
    public final MaskingConfig provider;
    public final Map<String, Object> values;
    /**
     * Maps a path to its found leaf value; only non-null leaf results are stored, never nested
     * maps or defaults.
     */
    public final Map<String, Object> cache;
    /**
     * Copied unchanged into every node built by merge, copy, subConfig and getChildren, even when
     * the merged node carries a different version.
     */
    public final int version;

    public MapConfig(Map<String, Object> values, int version) {
        this(values, version, MaskingConfig.getInstance());

    }

    public MapConfig(Map<String, Object> values, int version, MaskingConfig provider) {
        // A null map becomes an empty HashMap, so lookups and put still have a map to work on.
        this.values = values != null ? values : new HashMap<String, Object>();
        this.cache = new HashMap<>();
        this.version = version;
        this.provider = provider;
    }

    @Override
    public ConfigNode merge(ConfigNode configNode) {
        if (configNode == null) {
            return this;
        }

        // Works on a copy from copy(), so in the normal JSON round-trip case this node's own
        // nested maps are left untouched; values taken from the argument are inserted by
        // reference.
        Map<String, Object> ret = copy().asMap();

        mergeInto(ret, configNode.asMap());

        LOG.log('d', "configurations merge result: %s", ret.toString());
        // Example: {a:{x:1}, l:[1]} merged with {a:{y:2}, l:[2], b:3} gives {a:{x:1,y:2}, l:[1,2],
        // b:3}; the result keeps this node's version.
        return new MapConfig(ret, version);
    }

    @Override
    public ConfigNode subConfig(String path) {
        Map<String, Object> subConfigMap = lookup(path, null, true);
        // A path with no value gives the shared EmptyConfig; a nested map is wrapped without
        // copying, so changes made through the sub node show up in this node's map.
        return (subConfigMap != null) ? new MapConfig(subConfigMap, version) : EmptyConfig.getInstance();
    }

    @Override
    public Number getNumber(String path, Number defaultVal) {
        return getOrDefault(path, defaultVal);
    }

    @Override
    public <T> T getValueOrDefault(String s, T t) {
        // Calls provider.loadConfiguration() on every call and answers from that node; this node's
        // own values play no part.
        ConfigNode configuration = provider.loadConfiguration();
        return configuration.getOrDefault(s,t);
    }

    /**
     * Looks up the value at the given dot separated path, caching values that are found.
     * When returnMap is set, a nested map found at the path is returned instead of the default.
     */
    public final <T> T lookup(String path, T defaultValue, boolean returnMap) {

        // A cached non-null value is returned at once; null means either not cached or not found,
        // so misses are walked again on each call.
        T value = (T) cache.get(path);
        if (value != null) {
            return value;
        }

        // Android's TextUtils.split returns an empty array for an empty path, which leaves m at
        // the root map.
        String[] split = TextUtils.split(path, DOT_PATTERN);

        Map<String, Object> m = values;
        Object obj = null;

        for (String k : split) {
            if (m != null) { // we're not at the end of the path
                obj = m.get(k);
            } else {
                obj = null;
            }

            // Descending into a map clears obj, so after the loop a non-null obj is a leaf value
            // reached by the last segment, and a non-null m is the map the full path ends on.
            if (obj instanceof Map) {
                m = (Map<String, Object>) obj;
                obj = null;
            } else {
                m = null;
            }
        }

        if (obj != null) {
            value = (T) obj;
            cache.put(path, value);
            return value;
        }

        // Example with values {a:{b:5}}: "a.b" yields 5 and caches it, "a" yields the inner map
        // only when returnMap is set, and "a.b.c" yields the default because the walk leaves the
        // maps at b.
        if (m != null && returnMap) {
            // if returning the whole map check not returning root map
            if (m.equals(values)) {
                return null;
            }
            return (T) m;
        }

        return defaultValue;
    }

    @Override
    public <T> Collection<T> getCollectionOrDefault(String key, Collection<T> defaultValue) {
        // Only top-level keys are checked; a dotted path is not split here.
        Object val = values.get(key);
        if (!(val instanceof Collection)) {
            return defaultValue;
        }
        return (Collection<T>) val;
    }

    public final void mergeInto(Map<String, Object> subAgentValues, Map<String, Object> baseAgentValues) {
        for (Map.Entry<String, Object> entry : baseAgentValues.entrySet()) {
            // Both sides maps: merge recursively; both collections: append the other's elements to
            // the existing collection, keeping duplicates; in every other case the other's value
            // replaces the existing one.
            if (entry.getValue() instanceof Map && subAgentValues.get(entry.getKey()) instanceof Map) {
                mergeInto((Map<String, Object>) subAgentValues.get(entry.getKey()), (Map<String, Object>) entry.getValue());
            } else if (entry.getValue() instanceof Collection && subAgentValues.get(entry.getKey()) instanceof Collection) {
                Collection<Object> subAgentCollection = (Collection<Object>) subAgentValues.get(entry.getKey());
                subAgentCollection.addAll((Collection<Object>) entry.getValue());
                subAgentValues.put(entry.getKey(), subAgentCollection);
            } else {
                subAgentValues.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public <T> T get(String key) {
        return getOrDefault(key, null);
    }

    @Override
    public Map<String, Object> asMap() {
        return values;
    }

    @Override
    public void put(String key, Object value) {
        // Writes a top-level key exactly as given, without splitting dots, and drops that key's
        // cache entry so a later lookup of the same key sees the new value.
        values.put(key, value);
        cache.remove(key);
    }

    @Override
    public <T> T getOrDefault(String key, T defaultValue) {
        return lookup(key, defaultValue, false);
    }

    @Override
    public void remove(String key) {
        // Only top-level keys can be removed, and a missing key is an error rather than a no-op.
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("key : " + key + " does not exist");
        }
        values.remove(key);
        cache.remove(key);
    }

    @Override
    public Collection<ConfigNode> getChildren(String path) {
        Object children = values.get(path);
        if (!(children instanceof Collection)) {
            return Collections.emptyList();
        }

        Collection<Map<String, Object>> childrenCol = (Collection<Map<String, Object>>) children;
        List<ConfigNode> childrenNodes = new ArrayList<>();
        // Non-map elements are skipped, and each map element is wrapped without copying.
        for (Object child : childrenCol) {
            if (child instanceof Map) {
                childrenNodes.add(new MapConfig((Map<String, Object>) child, version));
            }
        }
        return childrenNodes;
    }

    @Override
    public ConfigNode copy() {
        // Deep copy by serialising with JsonUtils.toLogString and parsing the text back, which
        // gives the copy its own nested maps and lists.
        String json = JsonUtils.toLogString(values, Collections.emptyList());
        Map<String, Object> ret = null;
        try {
            ret = JsonUtils.parseJsonMap(json);
        } catch (JSONException ex) {
            // If parsing fails the original map is used, so the copy duplicates only the top level
            // and still shares nested maps with this node.
            ret = values; // returning original
        }
        return new MapConfig(new HashMap<>(ret), version);
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        // Wraps the live entry iterator of the backing map, producing a new Pair for each entry as
        // next is called.
        return new MapIterator(values.entrySet().iterator());
    }

    @Override
    public int size() {
        return values.size();
    }

    public static class MapIterator implements Iterator<Pair<String, Object>> {

        public final Iterator<Map.Entry<String, Object>> entries;

        public MapIterator(Iterator<Map.Entry<String, Object>> entries) {
            this.entries = entries;
        }

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public Pair<String, Object> next() {
            Map.Entry<String, Object> next = entries.next();
            return new Pair<>(next.getKey(), next.getValue());
        }

    }
}
