package com.soltefen.mobile.payload;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.events.ClickableView;
import com.soltefen.mobile.events.GestureInsight;
import com.soltefen.mobile.events.MaskingInfo;
import com.soltefen.mobile.events.SizedBytes;
import com.soltefen.mobile.events.TextInfo;
import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the metadata ({@link ModelData}) of an event from the parts of a processed event.
 */
public final class EventPayload {

    private EventPayload() {
    }

    public static EventBuilder create() {
        return new EventBuilder();
    }

    /** Fluent builder of the event metadata; null parts are left out. */
    public static class EventBuilder {
        public final JSONObject json = new JSONObject();
        public JSONObject description;
        public JsonSerializable sensorData;
        public Map<String, Object> attributes;

        public final EventBuilder put(String key, Object value) {
            JsonUtils.putValueSafe(json, key, value);
            return this;
        }

        public EventBuilder withDeviceId(String deviceId) {
            return put("deviceId", deviceId);
        }

        public EventBuilder withDeviceInfo(DeviceInfo deviceInfo) {
            return put("device", deviceInfo == null ? null : deviceInfo.toJson());
        }

        public EventBuilder withAgentInfo(JSONObject agentInfo) {
            return put("agent", agentInfo);
        }

        /** The description as already prepared JSON (e.g. with encrypted texts); wins over the sensor data. */
        public EventBuilder withJson(JSONObject description) {
            this.description = description;
            return this;
        }

        public EventBuilder withSensorData(JsonSerializable sensorData) {
            this.sensorData = sensorData;
            return this;
        }

        public EventBuilder withSnapshot(SizedBytes snapshot) {
            if (snapshot != null) {
                JSONObject meta = new JSONObject();
                JsonUtils.putValueSafe(meta, "size", snapshot.getTag());
                put("snapshot", meta);
            }
            return this;
        }

        public EventBuilder withCategory(EventType category) {
            return put("category", category == null ? null : category.getName());
        }

        public EventBuilder withComment(String comment) {
            return put("comment", comment);
        }

        public EventBuilder withLayout(JsonSerializable layout) {
            return put("payload", layout == null ? null : layout.toJson());
        }

        public EventBuilder withAttachments(Collection<ClickableView> attachments) {
            if (attachments != null && !attachments.isEmpty()) {
                JSONArray array = new JSONArray();
                for (ClickableView view : attachments) {
                    JSONObject clickable = new JSONObject();
                    JsonUtils.putValueSafe(clickable, "selector", view.getSelector());
                    JsonUtils.putValueSafe(clickable, "viewId", view.getViewId());
                    JsonUtils.putValueSafe(clickable, "rect", view.getRect() == null ? null : JsonUtils.rectToJson(view.getRect()));
                    array.put(clickable);
                }
                put("clickables", array);
            }
            return this;
        }

        public EventBuilder withExtras(Collection<TextInfo> extras, boolean synced) {
            put("extras", toJsonArray(extras));
            return put("synced", synced);
        }

        public EventBuilder withTouches(Collection<MaskingInfo> touches) {
            return put("elements", toJsonArray(touches));
        }

        public EventBuilder withStateInfo(GestureInsight stateInfo) {
            return put("insight", stateInfo == null ? null : stateInfo.toJson());
        }

        public EventBuilder withScreen(String screen) {
            return put("screen", screen);
        }

        public EventBuilder withFinished(boolean finished) {
            return put("finished", finished);
        }

        public EventBuilder withStartTime(long startTime) {
            return put("timestamp", startTime);
        }

        public EventBuilder withAttributes(Map<String, Object> attributes) {
            this.attributes = attributes;
            return this;
        }

        public EventBuilder withEventName(String eventName) {
            return put("eventName", eventName);
        }

        /**
         * @param extras          more top-level values (e.g. orientation)
         * @param disabledMetrics metric names left out of the "metrics" attribute
         */
        public ModelData build(Map<String, Object> extras, Collection<String> disabledMetrics) {
            if (description != null) {
                put("description", description);
            } else if (sensorData != null) {
                put("description", sensorData.toJson());
            }
            if (attributes != null && !attributes.isEmpty()) {
                JSONObject attrs = new JSONObject();
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof JsonSerializable) {
                        JSONObject valueJson = ((JsonSerializable) value).toJson();
                        if ("metrics".equals(entry.getKey()) && disabledMetrics != null) {
                            for (String metric : disabledMetrics) {
                                valueJson.remove(metric);
                            }
                        }
                        value = valueJson;
                    } else if (value instanceof Map) {
                        value = new JSONObject((Map<?, ?>) value);
                    } else if (value instanceof Collection) {
                        value = new JSONArray((Collection<?>) value);
                    }
                    JsonUtils.putValueSafe(attrs, entry.getKey(), value);
                }
                put("attributes", attrs);
            }
            if (extras != null) {
                for (Map.Entry<String, Object> entry : extras.entrySet()) {
                    put(entry.getKey(), entry.getValue());
                }
            }
            return new ModelData(json);
        }

        public static JSONArray toJsonArray(Collection<? extends JsonSerializable> items) {
            if (items == null || items.isEmpty()) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (JsonSerializable item : items) {
                if (item != null) {
                    array.put(item.toJson());
                }
            }
            return array;
        }
    }
}
