/*
 * Holds an on/off state per Feature, decided by comparing a sampling ratio with
 * ConfigManager.rollSessionPercent(). load rebuilds the states from a "capabilities" list of maps
 * with "feature" and "ratio" entries. Features the list leaves out, or every feature after a parse
 * failure, fall back to the Feature's own sample percent through applyDefaults. load and isEnabled
 * are synchronized on the instance, so a reader never sees the map halfway through a rebuild.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FeatureCapabilities implements FeatureSource {
    public static final String CAPABILITIES_KEY = "capabilities";
    public static final String FEATURE_KEY = "feature";
    public static final String RATIO_KEY = "ratio";
    public static final Logger LOG = LogFactory.getLogger(FeatureCapabilities.class);
    /**
     * Replaced with a fresh map at the start of every load; a feature with no entry reads as
     * disabled in isEnabled.
     */
    public Map<Feature, Boolean> capabilityStates = new HashMap<>();

    public FeatureCapabilities() {
        applyDefaults();
    }

    /**
     * Fills only features that have no entry yet, so states set from the loaded list take
     * precedence. Example: a sample percent of 30 enables the feature when rollSessionPercent()
     * returns 25 and disables it when it returns 40.
     */
    public final void applyDefaults() {
        for (Feature feature : Feature.values()) {
            boolean enable = false;

            if (!capabilityStates.containsKey(feature)) {
                enable = feature.getSamplePercent() >= ConfigManager.rollSessionPercent();
                capabilityStates.put(feature, enable);
            }
        }
    }

    @Override
    public synchronized void load(ConfigNode node) {
        try {
            capabilityStates = new HashMap<>();
            Collection<Map> capabilities = node.getCollectionOrDefault(CAPABILITIES_KEY, null);
            if (capabilities == null) {
                applyDefaults();
                return;
            }

            for (Map capability : capabilities) {
                String feature = (String) capability.get(FEATURE_KEY);
                try {
                    Integer ratio = (Integer) capability.get(RATIO_KEY);
                    // A missing ratio counts as 0, which enables the feature only when
                    // rollSessionPercent() returns 0 or less.
                    boolean isEnabled = (ratio != null ? ratio : 0) >= ConfigManager.rollSessionPercent();
                    capabilityStates.put(Feature.valueOf(feature), isEnabled);
                } catch (Exception e) {
                    LOG.log('w', "Failed parsing capability: %s", feature);
                }
            }

            applyDefaults();
        } catch (Exception e) {
            capabilityStates.clear();
            applyDefaults();
            LOG.log('e', "exception when parsing features list", e);
        }
    }

    /**
     * Returns the state of the given feature.
     *
     * @param featureName the feature to check
     * @return true if the given feature is enabled, else return false.
     */
    public synchronized boolean isEnabled(Feature featureName) {
        Boolean isEnabled = capabilityStates.get(featureName);
        return isEnabled != null && isEnabled;
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.RATIOS;
    }
}
