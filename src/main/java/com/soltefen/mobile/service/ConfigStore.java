package com.soltefen.mobile.service;

/**
 * Values put here must be visible to a later getBoolean with the same key.
 */
public interface ConfigStore {

    /**
     * Applies pending puts; an implementation that applies each put at once may do nothing here.
     */
    void execute();

    void putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean defaultValue);

    /** Drops the values put at run time, keeping the app's own settings. */
    void reset();

    /** Drops all values. */
    void clear();

}
