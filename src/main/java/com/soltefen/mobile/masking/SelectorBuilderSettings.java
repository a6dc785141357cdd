/*
 * Holds the selector-building options, the minimum number of anchors in a path and the anchor
 * priority list, and keeps the last parsed set in a static cache.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.config.ConfigNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SelectorBuilderSettings {

    public static SelectorBuilderSettings cachedSettings;
    public final int minimumAnchors;
    public final List<String> anchors;

    public SelectorBuilderSettings(int minimumAnchorsInPath, List<String> anchorsPriority) {
        minimumAnchors = minimumAnchorsInPath;
        anchors = anchorsPriority;
    }

    /**
     * Synchronized because every call may read and replace the shared cache. Defaults are created
     * once; a null or empty config, or one without a non-empty selector section, returns whatever
     * was cached before, which may be an earlier parsed config rather than the defaults.
     */
    public static synchronized SelectorBuilderSettings fromSettings(ConfigNode settings) {
        if (null == cachedSettings) {
            cachedSettings = new SelectorBuilderSettings(1, Arrays.asList("id", "hint", "content_description", "class_name"));
        }
        if (null != settings && !settings.isEmpty()) {
            ConfigNode gestureSettings = settings.subConfig("selector");
            if (null != gestureSettings && !gestureSettings.isEmpty()) {
                final int minimumAnchorsInPath = gestureSettings.getOrDefault("minimumAnchorsInPath", Integer.valueOf(1));
                final Collection<String> tempAnchorsPriority = (Collection<String>) gestureSettings.getOrDefault("anchorsPriority", Arrays.asList("id", "hint", "content_description", "class_name"));
                // Anchor names are lower-cased and class_name is appended when absent, so a path
                // always has a fallback anchor; for example ["ID", "hint"] becomes [id, hint,
                // class_name].
                List<String> anchorsPriority = new ArrayList<>();
                for (String anchor : tempAnchorsPriority) {
                    anchorsPriority.add(anchor.toLowerCase());
                }
                if (!anchorsPriority.contains("class_name")) {
                    anchorsPriority.add("class_name");
                }
                cachedSettings = new SelectorBuilderSettings(minimumAnchorsInPath, anchorsPriority);
            }
        }
        return cachedSettings;
    }

    public List<String> getAnchors() {
        return anchors;
    }

    public int getMinimumAnchors() {
        return minimumAnchors;
    }

    @Override
    public String toString() {
        return "SelectorBuilderSettings{" +
                "minimumAnchorsInPath=" + minimumAnchors +
                ", anchors=" + anchors +
                '}';
    }
}
