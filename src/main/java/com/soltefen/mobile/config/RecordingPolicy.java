/*
 * Maps the "recordAndUploadPolicy" setting to one of three policy ids and answers whether
 * recording and uploading are allowed on the current connection, which is read from DeviceInfo on
 * every check. All allows both anywhere, WiFi allows both only on Wi-Fi, and RecordAllUploadWiFi
 * allows recording anywhere but uploading only on Wi-Fi.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.util.NetworkUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RecordingPolicy implements FeatureSource {
    public final static int POLICY_ALL_ID = 0;
    public final static int POLICY_WIFI_ID = 1;
    public final static int POLICY_RECORD_ALL_UPLOAD_WIFI_ID = 2;
    public final static String POLICY_KEY = "recordAndUploadPolicy";
    public final static String POLICY_ALL_NAME = "All";
    public final static Map<String, Integer> POLICY_IDS = new HashMap<>();

    static {
        POLICY_IDS.put("All", POLICY_ALL_ID);
        POLICY_IDS.put("WiFi", POLICY_WIFI_ID);
        POLICY_IDS.put("RecordAllUploadWiFi", POLICY_RECORD_ALL_UPLOAD_WIFI_ID);
    }

    public Integer policy = POLICY_ALL_ID;
    public DeviceInfo config;

    public RecordingPolicy(DeviceInfo config) {
        this.config = config;
    }

    @Override
    public void load(ConfigNode node) {
        String policyName = node.getOrDefault(POLICY_KEY, POLICY_ALL_NAME);
        Integer key = POLICY_IDS.get(policyName);
        // A missing or unrecognised name, including a differently cased one such as "wifi", falls
        // back to All.
        policy = key != null ? key : POLICY_ALL_ID;
    }

    public boolean canRecord() {
        // Only the WiFi policy restricts recording.
        return !isPolicy(POLICY_WIFI_ID) || isOnWifi();
    }

    public boolean canUpload() {
        // Both Wi-Fi policies restrict uploading.
        return !isWifiPolicy() || isOnWifi();
    }

    public final boolean isOnWifi() {
        return NetworkUtils.NetworkType.Wifi == config.getConnection();
    }

    public final boolean isWifiPolicy() {
        return isPolicy(POLICY_WIFI_ID) || isPolicy(POLICY_RECORD_ALL_UPLOAD_WIFI_ID);
    }


    private boolean isPolicy(int policyId) {
        return policyId == policy;
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.RATIOS;
    }
}
