package com.soltefen.mobile.window;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts window callback events per activity and key (genuine vs repeated deliveries). Service id 34.
 */
public class EventRecorder {

    public final Map<String, Map<String, Integer>> counts = new HashMap<>();

    public synchronized void record(String activity, String key) {
        Map<String, Integer> perActivity = counts.get(activity);
        if (perActivity == null) {
            perActivity = new HashMap<>();
            counts.put(activity, perActivity);
        }
        Integer count = perActivity.get(key);
        perActivity.put(key, count == null ? 1 : count + 1);
    }

    /** @return the counts as a JSON object: activity name to key to count */
    public synchronized JSONObject getStats() {
        JSONObject stats = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, Integer>> entry : counts.entrySet()) {
                stats.put(String.valueOf(entry.getKey()), new JSONObject(entry.getValue()));
            }
        } catch (JSONException ignore) {
            // keys are never null
        }
        return stats;
    }
}
