package com.soltefen.mobile.payload;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.screen.PageUnloadMetrics;
import com.soltefen.mobile.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process metrics taken with an event: memory, cpu samples, battery and screen render times.
 */
public class MetricsRecord implements JsonSerializable {

    public static final String KEY_CPU = "cpu";

    public final long memoryLevel;
    public final int usedMemory;
    public final long freeMemory;
    public List<Integer> cpuUsage;
    public long timestamp = -1L;
    public float batteryLevel = -1f;
    public long firstRenderTime = -1L;
    public long pageFinishTime = -1L;
    public Map<String, PageUnloadMetrics> states;
    public Long sequence;

    public MetricsRecord(long memoryLevel, int usedMemory, long freeMemory) {
        this.memoryLevel = memoryLevel;
        this.usedMemory = usedMemory;
        this.freeMemory = freeMemory;
    }

    public void setCpuUsage(List<Integer> cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setFirstRenderTime(long firstRenderTime) {
        this.firstRenderTime = firstRenderTime;
    }

    public void setPageFinishTime(long pageFinishTime) {
        this.pageFinishTime = pageFinishTime;
    }

    public void setStates(Map<String, PageUnloadMetrics> states) {
        this.states = states;
    }

    public void setSequence(Long sequence) {
        this.sequence = sequence;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (memoryLevel >= 0) {
            JsonUtils.putValueSafe(json, "memoryLevel", memoryLevel);
            JsonUtils.putValueSafe(json, "usedMemory", usedMemory);
            JsonUtils.putValueSafe(json, "freeMemory", freeMemory);
        }
        if (cpuUsage != null) {
            JsonUtils.putValueSafe(json, KEY_CPU, new JSONArray(cpuUsage));
            if (timestamp > 0) {
                JsonUtils.putValueSafe(json, "cpuTimestamp", timestamp);
            }
        }
        if (batteryLevel >= 0) {
            JsonUtils.putValueSafe(json, "battery", batteryLevel);
        }
        if (firstRenderTime > 0) {
            JsonUtils.putValueSafe(json, "firstRenderTime", firstRenderTime);
        }
        if (pageFinishTime > 0) {
            JsonUtils.putValueSafe(json, "pageFinishTime", pageFinishTime);
        }
        if (states != null && !states.isEmpty()) {
            JSONObject statesJson = new JSONObject();
            for (Map.Entry<String, PageUnloadMetrics> entry : states.entrySet()) {
                PageUnloadMetrics metrics = entry.getValue();
                if (metrics == null) {
                    continue;
                }
                JSONObject state = new JSONObject();
                JsonUtils.putValueSafe(state, "firstRenderTime", metrics.getFirstRender().getElapsedMs());
                JsonUtils.putValueSafe(state, "pageFinishTime", metrics.getPageFinish().getElapsedMs());
                JsonUtils.putValueSafe(statesJson, entry.getKey(), state);
            }
            JsonUtils.putValueSafe(json, "states", statesJson);
        }
        if (sequence != null) {
            JsonUtils.putValueSafe(json, "sequence", sequence);
        }
        return json;
    }

    @Override
    public String toString() {
        return "MetricsRecord" + toJson();
    }
}
