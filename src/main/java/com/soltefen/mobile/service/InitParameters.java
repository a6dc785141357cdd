package com.soltefen.mobile.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings the SDK is started with, by the keys of {@link Configs.AppInfo}.
 */
public class InitParameters {

    public final Map<String, Object> params;

    public InitParameters(Map<String, Object> params) {
        this.params = params != null ? params : new HashMap<String, Object>();
    }

    public Object get(String key) {
        return params.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(String key, T defaultValue) {
        Object value = params.get(key);
        return value != null ? (T) value : defaultValue;
    }
}
