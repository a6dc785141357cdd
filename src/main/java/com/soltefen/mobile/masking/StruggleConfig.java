/*
 * Builds one StruggleSettings per InsightType from the "struggles" sub-config, falling back field
 * by field to built-in defaults. The constructor fills settingsByType once, and getSettings
 * returns that same map.
 */
package com.soltefen.mobile.masking;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.events.GestureInsight.InsightType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StruggleConfig {

    public static final String STRUGGLES_KEY = "struggles";
    public static final String ENABLED_KEY = "enabled";
    public static final String REPEATED_ACTION_TRIGGER_KEY = "repeatedActionTrigger";
    public static final String TRIGGER_TIMEFRAME_KEY = "triggerTimeframeMs";
    public static final String PERCENT_KEY = "percent";
    public static final int DEFAULT_TRIGGER_TIMEFRAME_MS = 3000;
    public static final int DEFAULT_REPEATED_ACTION_TRIGGER = 3;
    public static final int MIN_REPEATED_ACTION_TRIGGER = 2;
    public static final int DEFAULT_PERCENT = 10;

    public static final Logger LOG = LogFactory.getLogger(StruggleDetector.class);

    public final Map<InsightType, StruggleSettings> settingsByType = new HashMap<>();

    public StruggleConfig(ConfigNode node) {

        ConfigNode strugglesConfig = node.subConfig(STRUGGLES_KEY);
        // This is the size of the passed node, not of the struggles sub-config, and zero only
        // triggers a debug log.
        int missingConfiguration = node.size();
        if(missingConfiguration == 0){
            LOG.log('d',"empty struggles configuration");
        }
        Map<InsightType, StruggleSettings> presets = defaultSettings();

        // Every InsightType needs an entry in defaultSettings, so a type without one makes
        // construction throw NullPointerException.
        for (InsightType type : InsightType.values()) {

            StruggleSettings preset = presets.get(type);
            if (preset == null) {
                throw new NullPointerException(String.format("No default values for struggle type %s", type));
            }
            StruggleSettings settings;

            // Each field is read on its own, so a config that only sets enabled keeps the default
            // trigger, timeframe and percent.
            if (strugglesConfig.contains(type.getValue())) {
                ConfigNode current = strugglesConfig.subConfig(type.getValue());

                boolean enabled = current.getOrDefault(ENABLED_KEY, preset.isEnabled());
                int repeats = current.getOrDefault(REPEATED_ACTION_TRIGGER_KEY, preset.getRepeatedActionTrigger());
                int timeframe = current.getOrDefault(TRIGGER_TIMEFRAME_KEY, preset.getTriggerTimeframeMs());
                int percent = current.getOrDefault(PERCENT_KEY, preset.getPercent());

                // Building through the constructor applies the minimum trigger to configured
                // values too.
                settings = new StruggleSettings(enabled, repeats, timeframe, percent);
            } else {
                settings = preset;
            }
            LOG.log('d',"adding new struggleType configuration %s = %s", type.name(), settings);

            settingsByType.put(type, settings);
        }
    }

    /**
     * Every type is enabled except FORM_VALIDATION_ERROR, and each uses 3 repeats within 3000 ms;
     * only RAGE_CLICK has a non-zero percent, 10.
     */
    public final Map<InsightType, StruggleSettings> defaultSettings() {
        Map<InsightType, StruggleSettings> settings = new HashMap<>();
        settings.put(
                InsightType.DEAD_CLICK,
                new StruggleSettings(true, DEFAULT_REPEATED_ACTION_TRIGGER, DEFAULT_TRIGGER_TIMEFRAME_MS, 0));
        settings.put(
                InsightType.TOO_MANY_TILTS,
                new StruggleSettings(true, DEFAULT_REPEATED_ACTION_TRIGGER, DEFAULT_TRIGGER_TIMEFRAME_MS, 0));
        settings.put(
                InsightType.RAGE_CLICK,
                new StruggleSettings(true, DEFAULT_REPEATED_ACTION_TRIGGER, DEFAULT_TRIGGER_TIMEFRAME_MS, 10));
        settings.put(
                InsightType.ZOOM,
                new StruggleSettings(true, DEFAULT_REPEATED_ACTION_TRIGGER, DEFAULT_TRIGGER_TIMEFRAME_MS, 0));
        settings.put(
                InsightType.FORM_VALIDATION_ERROR,
                new StruggleSettings(false, DEFAULT_REPEATED_ACTION_TRIGGER, DEFAULT_TRIGGER_TIMEFRAME_MS, 0));
        return settings;
    }

    public Map<InsightType, StruggleSettings> getSettings() {
        return settingsByType;
    }


    public static final class StruggleSettings {
        public final boolean enabled;
        public final int repeatedActionTrigger;
        public final int triggerTimeframeMs;
        public final int percent;

        public StruggleSettings(boolean enabled, int repeatedActionTrigger, int triggerTimeframeMs, int percent) {
            this.enabled = enabled;
            // Trigger counts below 2 are raised to 2, so a configured 1 or 0 becomes 2 and 5 stays
            // 5; timeframe and percent are stored as given.
            this.repeatedActionTrigger = Math.max(repeatedActionTrigger, MIN_REPEATED_ACTION_TRIGGER);
            this.triggerTimeframeMs = triggerTimeframeMs;
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }

        public int getRepeatedActionTrigger() {
            return repeatedActionTrigger;
        }

        public int getTriggerTimeframeMs() {
            return triggerTimeframeMs;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public String toString() {
            // Formats numbers with the device's default locale.
            return String.format(
                    Locale.getDefault(),
                    "[enabled : %b; repeatedActionTrigger : %d; triggerTimeframeMs : %d; percent : %d]",
                    enabled, repeatedActionTrigger, triggerTimeframeMs, percent);
        }

    }
}
