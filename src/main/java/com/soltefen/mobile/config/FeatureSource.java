/*
 * Contract for components that read their settings from a ConfigNode and report a collection of
 * ratio values.
 */
package com.soltefen.mobile.config;

import java.util.Collection;

public interface FeatureSource {

    void load(ConfigNode node);

    Collection<Integer> getRatios();
}
