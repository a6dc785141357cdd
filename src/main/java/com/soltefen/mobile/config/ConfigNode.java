package com.soltefen.mobile.config;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A node of the configuration tree: values by dot separated path, sub nodes and lists of nodes.
 * Its version tells where it came from: 0 fetched from the server, 1 loaded from disk or the app's assets,
 * 2 device sensitive data, 3 empty.
 */
public interface ConfigNode extends Iterable<Pair<String, Object>> {

    /** The versions of the configurations (server and stored) that the listeners load. */
    Collection<Integer> RATIOS = Collections.unmodifiableList(Arrays.asList(0, 1));
    Collection<Integer> DEFAULT_RATIOS = RATIOS;
    Collection<Integer> FEATURE_RATIOS = RATIOS;
    Collection<Integer> SESSION_RATIOS = RATIOS;
    Collection<Integer> CHAIN_RATIOS = RATIOS;
    Collection<Integer> REQUEST_IDS = RATIOS;
    Collection<Integer> SUBSCRIBED_IDS = RATIOS;
    Collection<Integer> DEFAULT_KEYS = RATIOS;
    Collection<Integer> SUPPORTED_KEYS = RATIOS;
    Collection<Integer> FF = RATIOS;

    ConfigNode merge(ConfigNode other);

    ConfigNode subConfig(String path);

    Number getNumber(String path, Number defaultValue);

    <T> T getValueOrDefault(String path, T defaultValue);

    <T> Collection<T> getCollectionOrDefault(String path, Collection<T> defaultValue);

    <T> T get(String path);

    Map<String, Object> asMap();

    void put(String path, Object value);

    <T> T getOrDefault(String path, T defaultValue);

    void remove(String path);

    Collection<ConfigNode> getChildren(String path);

    ConfigNode copy();

    boolean contains(String path);

    int getVersion();

    boolean isEmpty();

    int size();
}
