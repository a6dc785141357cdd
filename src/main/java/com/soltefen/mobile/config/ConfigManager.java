/*
 * Parses a JSON configuration string into a static raw map and a ConfigNode, adds derived values
 * to that map, and hands the node to registered FeatureSource listeners. loadConfiguration runs
 * the steps in a fixed order: setConfiguration replaces the map and version, normalizeRawConfig
 * resolves nested JSON, applyRawConfiguration adds the monitorSession and takeSnapshot flags and
 * the screen masking entries, and notifyListeners then loads each listener whose ratios contain
 * the node's version. rawConfiguration and configVersion are static, so all instances and
 * getConfigurationCopy share the last loaded state. mergeSensitiveData and buildMaskedConfig
 * separately combine an android masking node with device masking JSON, keeping the higher masking
 * mode for each screen.
 */
package com.soltefen.mobile.config;

import android.content.Context;
import android.text.TextUtils;

import com.soltefen.mobile.session.AppContextHolder;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.DisplayNames;
import com.soltefen.mobile.util.EnumUtils;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.MaskingConfig;
import com.soltefen.mobile.util.PreferenceStore;
import com.soltefen.mobile.util.ThrowingFunction;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    public static final String MIN_SECONDS_DELAY_KEY = "minimumSecondsDelayBetweenSnapshot";
    public static final String MASK_ON_UI_THREAD_KEY = "maskOnUIThread";
    public static final String ASTERISKS_MASKING_KEY = "asterisksOnTextualMaskingMode";
    public static final String SNAPSHOT_MODE_KEY = "snapshotMode";
    public static final String HTTPS_HOST_VERIFIED_KEY = "httpsHostVerified";
    public static final String CONFIG_VERSION_KEY = "_cls_cfgver";
    public static final String ENABLE_FLUTTER_RENDERING_KEY = "enableFlutterRendering";
    public static final String EXCLUDED_ACTIONS_KEY = "excludedActions";
    public static final String SCREENS_TO_EXCLUDE_KEY = "screensToExclude";
    public static final String MONITOR_SESSION_KEY = "monitorSession";
    public static final String TAKE_SNAPSHOT_KEY = "takeSnapshot";
    public static final String DEVICE_SESSION_RATIO_KEY = "deviceMonitorSessionRatio";
    public static final String IS_DEVICE_MONITORED_KEY = "isDeviceMonitored";
    public static final String MONITOR_CPU_METRICS_KEY = "monitorMetrics.cpu";
    public static final String DISK_BACKUP_KEY = "diskBackup";
    public static final Logger LOG = LogFactory.getLogger(ConfigManager.class);
    public static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Replaced, not cleared, by setConfiguration; applyMonitorSession and applyRawConfiguration
     * write derived keys into it after parsing.
     */
    public static Map<String, Object> rawConfiguration = new HashMap<>();
    public static final String MONITOR_SESSION_RATIO_KEY = "monitorSessionRatio";
    public static final String TAKE_SNAPSHOT_RATIO_KEY = "takeSnapshotRatio";
    public static final String WHITE_LIST_SCREENS_KEY = "whiteListScreens";
    public static final String VIEWS_KEY = "views";
    public static final String PARENT_KEY = "parent";
    public static final String ID_KEY = "id";
    public static final String RECOVER_FROM_WINDOW_OVERWRITE_KEY = "recoverFromWindowOverwrite";

    public static final String KEY_KEY = "key";
    public static final String RESOLVE_PUBLIC_KEY_PERSISTENCY_KEY = "resolvePublicKeyPersistency";
    public static final String CHALLENGE_KEY_KEY = "challengeKey";
    public static final String ENCRYPTION_PUBLIC_KEY_KEY = "encryptionPublicKey";
    public static final String SDK_ID_KEY = "sdkId";
    public static final String ENCRYPTED_KEY_KEY = "encryptedKey";
    /**
     * Insertion order is the order in which notifyListeners calls listeners, and addListenerFirst
     * depends on it; adding a listener that is already present leaves it where it is.
     */
    public final Set<FeatureSource> listeners = new LinkedHashSet<>();
    public ConfigNode config;
    /**
     * Paired with rawConfiguration so that getConfigurationCopy can rebuild a node with the
     * version of the last parsed string.
     */
    public static int configVersion;

    public final MaskingConfig sensitiveDataHelper = MaskingConfig.getInstance();

    /**
     * Loads the empty configuration at version 1 so that config is set from the start; if that
     * parse fails, config falls back to EmptyConfig directly and the static map is left as it was.
     */
    public ConfigManager() {
        try {
            setConfiguration(EmptyConfig.getInstance().toString(),1);
        } catch (JSONException e) {
            LOG.log('e', "Failed to init with empty configuration");
            config = EmptyConfig.getInstance();
        }
    }

    /**
     * Returns a uniform value from 1 to max inclusive, for example 1 to 100 for max 100; max must
     * be positive, or nextInt throws IllegalArgumentException.
     */
    public static int nextRandomUpTo(int max) {
        return RANDOM.nextInt(max) + 1;
    }

    /**
     * Names are matched ignoring case; unknown names are dropped, duplicates collapse in the set,
     * and a null list gives an empty set.
     */
    public static Set<ActionType> toMaskingModes(Collection<String> modesList) {
        HashSet<ActionType> maskingModes = new HashSet<>();
        if (modesList != null) {
            for (String maskingMode : modesList) {
                ActionType maskingModeValue = EnumUtils.valueOfIgnoreCase(ActionType.class,
                        maskingMode);
                if (maskingModeValue != null) {
                    maskingModes.add(maskingModeValue);
                }
            }
        }
        return maskingModes;
    }

    public static void clearRawConfiguration() {
        rawConfiguration.clear();
    }

    /**
     * Because the roll is 1 to 100, a check "ratio >= roll" passes with probability ratio/100: 0
     * never passes and 100 always does.
     */
    public static int rollSessionPercent() {
        return nextRandomUpTo(100);
    }

    /**
     * The per-session ratio takes priority over the device ratio, and the device ratio is used
     * only when a context is available; when neither applies, the session is monitored. The result
     * is stored under monitorSession in the static map and passed to the optional callback.
     */
    public static void applyMonitorSession(Context context, Integer deviceMonitorSessionRatio, Integer monitorSessionRatio,
                                           ThrowingFunction<Boolean, Void> postListenerAction) throws Exception {
        boolean isMonitoredSession = false;

        if (monitorSessionRatio != null) {
            // An out-of-range ratio only logs, so the session stays unmonitored.
            if ((monitorSessionRatio < 0) || (monitorSessionRatio > 100))
                LOG.log('w', "Invalid ratio value for session %d", monitorSessionRatio);
            else
                isMonitoredSession = monitorSessionRatio >= rollSessionPercent();

        } else if (deviceMonitorSessionRatio != null && context != null) {
            // The device path persists both the ratio and the decision, so that a device keeps its
            // decision across sessions; -1 means no ratio has been stored yet.
            PreferenceStore preferenceStore = new PreferenceStore(context);
            int savedDeviceMonitorSessionRatio = preferenceStore.getInt(DEVICE_SESSION_RATIO_KEY, -1);
            boolean savedIsDeviceMonitored = preferenceStore.getBoolean("isDeviceMonitorSession", false);

            if ((deviceMonitorSessionRatio >= 0) && (deviceMonitorSessionRatio <= 100)) {
                // The ratio was lowered for a device that was monitored. For example, with saved
                // 80 and new 20, the device stays monitored only when 60 < roll(1..80), which is
                // 20 of 80 outcomes, so 80% × 25% = 20% of devices remain monitored.
                if (savedIsDeviceMonitored && savedDeviceMonitorSessionRatio > deviceMonitorSessionRatio) {
                    // make it more rare to make decision
                    isMonitoredSession = (savedDeviceMonitorSessionRatio - deviceMonitorSessionRatio) < nextRandomUpTo(savedDeviceMonitorSessionRatio);
                } else {
                    // When the ratio is not lowered, the earlier decision is kept; with nothing
                    // stored, savedIsDeviceMonitored is false.
                    isMonitoredSession = savedIsDeviceMonitored;
                }
                // make decision more frequent
                if (!savedIsDeviceMonitored && savedDeviceMonitorSessionRatio < deviceMonitorSessionRatio) {
                    // The ratio was raised for a device that was not monitored. For example, with
                    // saved 20 and new 50, 30 >= roll(1..80) passes in 30 of 80 cases, giving 20%
                    // + 80% × 30/80 = 50% in total. With nothing stored, max(-1, 0) = 0, so the
                    // device passes with probability 50/100.
                    isMonitoredSession = (deviceMonitorSessionRatio - Math.max(savedDeviceMonitorSessionRatio, 0)) >= nextRandomUpTo(100 - Math.max(savedDeviceMonitorSessionRatio, 0));
                }
                // Stores the new ratio and decision so that the next call compares against them.
                preferenceStore.putInt(DEVICE_SESSION_RATIO_KEY, deviceMonitorSessionRatio);
                preferenceStore.putBoolean("isDeviceMonitorSession", isMonitoredSession);
            } else {
                // An invalid device ratio stores nothing and leaves the session unmonitored.
                LOG.log('w', "Invalid device monitor ratio value for session %d", deviceMonitorSessionRatio);
            }
        } else {
            isMonitoredSession = true;
        }
        rawConfiguration.put(MONITOR_SESSION_KEY, isMonitoredSession);
        if (postListenerAction != null) {
            postListenerAction.apply(isMonitoredSession);
        }
    }


    /**
     * Writes through asMap() of the device node's sensitiveData.android section and returns that
     * same device node. The android node is only read.
     */
    public final ConfigNode mergeSensitiveData(ConfigNode android, ConfigNode deviceSensitiveData) {
        ConfigNode androidSensitiveData = android.subConfig("sensitiveData")
                .subConfig("android");
        ConfigNode deviceSensitiveDataAndroid = deviceSensitiveData.subConfig("sensitiveData")
                .subConfig("android");
        int defaultModeAndroid = sensitiveDataHelper.getDefaultMaskingMode(androidSensitiveData);
        int defaultModeDevice = sensitiveDataHelper.getDefaultMaskingMode(deviceSensitiveDataAndroid);
        // The global mode is the higher of the two defaults; for example, android 2 and device 3
        // give 3, which is written back as its name.
        int maskingMode = Math.max(defaultModeAndroid, defaultModeDevice);
        deviceSensitiveDataAndroid.asMap().put("mode", sensitiveDataHelper.getMaskInputTypeName(maskingMode));
        ConfigNode deviceGlobalSensitiveData = deviceSensitiveDataAndroid.subConfig("global");
        // unmask_views is removed from the device global section here and from each device screen
        // below, so the merged result carries no unmask entries from the device.
        deviceGlobalSensitiveData.asMap().remove("unmask_views");
        Collection<Map<String, Object>> androidScreens =
                androidSensitiveData.getCollectionOrDefault("screens", Collections.<Map<String, Object>>emptyList());
        HashMap<String, Map<String, Object>> androidScreenMasks = new HashMap<>();
        // Indexes the android screens by name with the package stripped. A missing mode falls back
        // to the global mode, and a later entry with the same name overwrites an earlier one.
        for (Map<String, Object> screen : androidScreens) {
            String screenName = DisplayNames.stripPackageName(String.valueOf(screen.get("name")));
                String val = String.valueOf(screen.get("mode"));
                Integer currentMaskingMode = sensitiveDataHelper.parseMaskingMode(val, maskingMode);
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.put("mode", currentMaskingMode);
                androidScreenMasks.put(screenName, tempMap);

        }
        Collection<Map<String, Object>> deviceScreens =
                deviceSensitiveDataAndroid.getCollectionOrDefault("screens", Collections.<Map<String, Object>>emptyList());
        for (Map<String, Object> screen : deviceScreens) {
            screen.remove("unmask_views");

                String name = DisplayNames.stripPackageName(String.valueOf(screen.get("name")));
                String androidVal = String.valueOf(screen.get("mode"));
                // The device screen mode is parsed with the global mode as its fallback.
                int currentDeviceMask = sensitiveDataHelper.parseMaskingMode(androidVal, maskingMode);
                int currentMaskingMode;
                // Each device screen gets the higher of its own mode and the android mode for the
                // same screen, or the global mode when android has no such screen. For example,
                // android 1 and device 4 give 4.
                if (androidScreenMasks.containsKey(name)) {
                    currentMaskingMode = Math.max((Integer) androidScreenMasks.get(name).get("mode"), currentDeviceMask);
                } else
                    currentMaskingMode = Math.max(maskingMode, currentDeviceMask);
                screen.put("mode", sensitiveDataHelper.getMaskInputTypeName(currentMaskingMode));
        }
        return deviceSensitiveData;
    }

    /**
     *
     * @param android android config node
     * @param deviceJson device masking configuration as JSON
     * @param apply is true if we should apply masking config in 'android' node
     * @return string representation of the 'android' node merged with deviceJson
     */
    public String buildMaskedConfig(ConfigNode android, String deviceJson, boolean apply) throws JSONException {
        // With an empty android node, the device JSON is returned unchanged, even when it is null
        // or empty.
        if (android.isEmpty())
            return deviceJson;
        ConfigNode deviceSensitiveData = null;
        if (!TextUtils.isEmpty(deviceJson)) {
            Map<String, Object> mergedMap = JsonUtils.parseJsonMap(deviceJson);
            deviceSensitiveData = new MapConfig(mergedMap, 2);
            if (apply) {
                // Masking is merged first; the device node is then the receiver of merge, unlike
                // the non-apply path below.
                ConfigNode mergedNode = mergeSensitiveData(android, deviceSensitiveData).merge(android);
                JSONObject jo = new JSONObject(mergedNode.asMap());
                return jo.toString();
            }
        }
        // Reached when apply is false or deviceJson is empty; in the second case
        // deviceSensitiveData is still null when passed to merge.
        ConfigNode merged = android.merge(deviceSensitiveData);
        JSONObject json = new JSONObject(merged.asMap());
        return json.toString();
    }

    public void addListener(FeatureSource fs) {
        // Null is ignored, and adding a listener again keeps its original position.
        if (fs != null) {
            listeners.add(fs);
        }
    }

    /**
     * Adds an input-masking entry for each listed screen, followed by a default screen entry.
     */
    public final void addScreenMasks(Collection<String> renderingConfigScreens, Collection<Map<String, Object>> screens) {
        if (renderingConfigScreens != null && !renderingConfigScreens.isEmpty()) {
            for (String flutterScreen : renderingConfigScreens) {
                Map<String, Object> screenValue = new HashMap<>();
                screenValue.put("name", DisplayNames.stripPackageName(flutterScreen));
                screenValue.put("mode", "input");
                screens.add(screenValue);
            }

            // The default entry is appended once, after all listed screens and only when the list
            // is non-empty; its mode is the number 5, while the listed screens get the string
            // "input".
            Map<String, Object> defaultScreen = new HashMap<>();
            defaultScreen.put("name", "defaultScreen");
            defaultScreen.put("mode", 5);
            screens.add(defaultScreen);
        }
    }

    public final void normalizeRawConfig(Map<String, Object> rawConfiguration) {
        JsonUtils.resolveNestedJson(rawConfiguration);
    }

    /**
     * Iterates a copy, so a listener may add or remove listeners during load without a
     * ConcurrentModificationException. A ClassCastException stops the loop and returns false,
     * which skips later listeners. Any other Throwable is logged and the loop continues. With no
     * matching listeners the method returns true.
     */
    public synchronized boolean notifyListeners(ConfigNode cn) {
        FeatureSource currentFS = null;
        int configVer = cn.getVersion();
        for (FeatureSource fs : new LinkedHashSet<>(listeners)) {
            if (fs.getRatios().contains(configVer)) {
                currentFS = fs;
                try {
                    fs.load(cn);
                } catch (ClassCastException e1) {

                    Object paramsArr[] = new Object[]{currentFS, e1};
                    LOG.log('s', "Configuration loading error on %s with exception %s", paramsArr);
                    return false;
                } catch (Throwable e2) {
                    LOG.log('e', "exception when calling onConfig for listener %s", e2, currentFS);
                }
            }
        }
        return true;
    }

    /**
     * A parse failure throws from setConfiguration before any state changes; the later steps then
     * run on the freshly assigned static map.
     */
    public boolean loadConfiguration(String configuration, int configVer) throws JSONException {
        setConfiguration(configuration, configVer);
        normalizeRawConfig(rawConfiguration);
        applyRawConfiguration(rawConfiguration);
        return notifyListeners(config);
    }

    public ConfigNode getConfiguration() {
        return config;
    }

    /**
     * Creates any missing sensitiveData, android and screens levels and returns the screens list
     * itself, so entries added by callers land inside the raw configuration. Existing values must
     * already be maps and a collection, or the casts fail.
     */
    public final Collection<Map<String, Object>> getScreenMasks(Map<String, Object> rawConfiguration) {
        if (!rawConfiguration.containsKey("sensitiveData"))
            rawConfiguration.put("sensitiveData", new HashMap<String, Object>());
        Map<String, Object> sensitiveData = (Map<String, Object>) rawConfiguration.get("sensitiveData");
        if (!sensitiveData.containsKey("android"))
            sensitiveData.put("android", new HashMap<String, Object>());
        Map<String, Object> android = (Map<String, Object>) sensitiveData.get("android");
        if (!android.containsKey("screens"))
            android.put("screens", new ArrayList<Map<String, Object>>());
        return (Collection<Map<String, Object>>) android.get("screens");
    }

    /**
     * Builds a new node around the current static map and version, whichever instance loaded them.
     */
    public static ConfigNode getConfigurationCopy() {
        return new MapConfig(rawConfiguration, configVersion);
    }

    /**
     * Adds the listener so that it is notified before all listeners already registered.
     *
     * @param fs the listener to add
     */
    public void addListenerFirst(FeatureSource fs) {
        if (fs != null) {
            // LinkedHashSet cannot insert at the front, so the set is rebuilt. If fs was already
            // registered, it moves to the front, because addAll then skips it as a duplicate.
            Set<FeatureSource> orderedCopy = new LinkedHashSet<>(listeners);
            listeners.clear();
            listeners.add(fs);    // < -- first one in the ordered set should be the new listener
            listeners.addAll(orderedCopy);
        }
    }

    public void setConfiguration(String config, int version) throws JSONException {
        // A null string logs and throws NullPointerException; a parse error throws JSONException
        // before any field is assigned, so the previous map, version and node stay in place.
        if (config != null) {
            rawConfiguration = JsonUtils.parseJsonMap(config);
            configVersion = version;
            this.config = new MapConfig(rawConfiguration, version);
        } else {
            LOG.log('e', "Configuration string can't be null!");
            throw new NullPointerException("Configuration can't be null!");
        }
    }

    /**
     * Each view entry needs both an id and a parent, or it is skipped. The parent, with its
     * package stripped, is matched case-insensitively against screen names. A missing screen entry
     * is created with only a name, and then {id} is appended to that entry's mask_views list.
     */
    public final void addViewMasks(Collection<Map<String, String>> maskViews, Collection<Map<String, Object>> screenMasks) {
        for (Map<String, String> maskView : maskViews) {
            String id = maskView.get(ID_KEY);
            String parent = maskView.get(PARENT_KEY);
            if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(parent)) {
                String parentName = DisplayNames.stripPackageName(parent);
                Map<String, Object> found = null;
                for (Map<String, Object> screenMask : screenMasks) {
                    if (parentName.equalsIgnoreCase(String.valueOf(screenMask.get("name")))) {
                        found = screenMask;
                        break;
                    }
                }
                if (found == null) {
                    found = new HashMap<>();
                    screenMasks.add(found);
                    found.put("name", parentName);
                }
                if (!found.containsKey("mask_views"))
                    found.put("mask_views", new ArrayList<Map<String, Object>>());
                ArrayList<Object> objectCollection = (ArrayList) found.get("mask_views");
                objectCollection.add(Collections.singletonMap("id", id));
            }
        }
    }

    /**
     * Returns null when sensitiveData or android is absent, and also when android has no views
     * key.
     */
    public final Collection<Map<String, String>> getViews(Map<String, Object> rawConfiguration) {
        Map<?, ?> sensitiveData = (Map) rawConfiguration.get("sensitiveData");
        if (sensitiveData == null)
            return null;
        Map<?, ?> android = (Map) sensitiveData.get("android");
        if (android == null)
            return null;
        return (Collection<Map<String, String>>) android.get(VIEWS_KEY);
    }

    public void removeListener(FeatureSource listener) {
        listeners.remove(listener);
    }

    public Map<String, Object> getRawConfiguration() {
        // The view wraps the map object current at the time of the call; a later setConfiguration
        // assigns a new map, which this view does not reflect.
        return Collections.unmodifiableMap(rawConfiguration);
    }

    /**
     * Any exception from the monitor-session step, including a failed Integer cast, is only
     * logged, so the snapshot and masking steps still run.
     */
    public final void applyRawConfiguration(Map<String, Object> rawConfiguration) {
        try {
            Context context = AppContextHolder.getContext();
            applyMonitorSession(context, (Integer) rawConfiguration.get(DEVICE_SESSION_RATIO_KEY),
                    (Integer) rawConfiguration.get(MONITOR_SESSION_RATIO_KEY), null);
        } catch (Exception e) {
            LOG.log('e', "this crash shouldn't happen.. rawConfiguration=%s", rawConfiguration.keySet());
        }

        if (rawConfiguration.containsKey(TAKE_SNAPSHOT_RATIO_KEY)) {
            // The value must be an integer. For example, a ratio of 30 sets takeSnapshot to true
            // when the roll is 1 to 30, so about 30% of loads take snapshots.
            int snapshotRatioValue = (int) rawConfiguration.get(TAKE_SNAPSHOT_RATIO_KEY);
            rawConfiguration.put(TAKE_SNAPSHOT_KEY, snapshotRatioValue >= rollSessionPercent());
        }

        if (rawConfiguration.containsKey(WHITE_LIST_SCREENS_KEY)) {
            Collection<String> renderingConfigScreens = (Collection<String>) rawConfiguration.get(WHITE_LIST_SCREENS_KEY);
            if (renderingConfigScreens != null && !renderingConfigScreens.isEmpty()) {
                // Each whitelisted screen becomes an input-mode entry, followed by the
                // defaultScreen entry.
                addScreenMasks(renderingConfigScreens, getScreenMasks(rawConfiguration));
            }
        }

        // Runs after the whitelist step, so view masks can attach to screen entries created there
        // instead of adding duplicates.
        Collection<Map<String, String>> maskViews = getViews(rawConfiguration);
        if (maskViews != null && !maskViews.isEmpty()) {
            addViewMasks(maskViews, getScreenMasks(rawConfiguration));
        }
        LOG.log('d', "rawConfiguration=%s", rawConfiguration.keySet());
    }
}
