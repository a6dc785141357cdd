/*
 * Null-object ConfigNode with no keys: every lookup answers with the caller's default or an empty
 * result, and structural operations return this same shared instance instead of building new
 * nodes. MapConfig.subConfig hands out this instance when a path holds no value, so callers can
 * keep chaining lookups without null checks. Writes and removals are refused with exceptions.
 */
package com.soltefen.mobile.config;

import android.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EmptyConfig implements ConfigNode {

    public static final EmptyConfig INSTANCE = new EmptyConfig();
    /**
     * Shared iterator that is empty from the start; hasNext is always false, so a normal loop
     * stops before next is reached.
     */
    public static final Iterator<Pair<String, Object>> EMPTY_ITERATOR = new Iterator<Pair<String, Object>>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Pair<String, Object> next() {
            return null;
        }
    };

    public EmptyConfig() {

    }

    public static EmptyConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Merging into an empty node ignores the argument and yields this empty node, not the other
     * node's values.
     */
    @Override
    public ConfigNode merge(ConfigNode subAgentNode) {
        return this;
    }

    @Override
    public ConfigNode subConfig(String path) {
        return this;
    }

    @Override
    public Number getNumber(String path, Number defaultValue) {
        return getOrDefault(path, defaultValue);
    }

    @Override
    public <T> T getValueOrDefault(String path, T defaultValue) {
        return defaultValue;
    }

    @Override
    public <T> Collection<T> getCollectionOrDefault(String path, Collection<T> defaultValue) {
        return defaultValue;
    }

    @Override
    public <T> T get(String path) {
        return getOrDefault(path, null);
    }

    @Override
    public Map<String, Object> asMap() {
        return Collections.EMPTY_MAP;
    }

    /**
     * Always throws UnsupportedOperationException; the single shared instance has no storage to
     * write to.
     */
    @Override
    public void put(String path, Object value) {
        throw new UnsupportedOperationException("setSyntheticConfig");
    }

    @Override
    public <T> T getOrDefault(String path, T defaultValue) {
        return defaultValue;
    }

    /**
     * Always throws IllegalArgumentException, as MapConfig.remove does for a missing key, because
     * no key ever exists here.
     */
    @Override
    public void remove(String path) {
        throw new IllegalArgumentException("key " + path + " does not exist");
    }

    @Override
    public Collection<ConfigNode> getChildren(String path) {
        return Collections.EMPTY_LIST;
    }

    /**
     * Returns itself: the node holds no state, so sharing it is equivalent to a copy.
     */
    @Override
    public ConfigNode copy() {
        return this;
    }

    @Override
    public boolean contains(String path) {
        return false;
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Iterator<Pair<String, Object>> iterator() {
        return EMPTY_ITERATOR;
    }

    @Override
    public int size() {
        return 0;
    }

    /**
     * Renders as an empty JSON object, "{}".
     */
    @Override
    public String toString() {
        return new JSONObject().toString();
    }
}
