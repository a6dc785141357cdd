package com.soltefen.mobile.payload;

import android.graphics.Point;

import com.soltefen.mobile.content.TextContent;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.window.EventCoordinates;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The description of a user event (the view, screen or page it happened on), built with {@link Builder}.
 */
public class EventBuilder extends TextContent {

    public final JSONObject json;

    public EventBuilder(JSONObject json) {
        this.json = json;
    }

    public static Builder create(ActionType actionType, String screenName) {
        return new Builder().setActionType(actionType).setLabel(screenName);
    }

    public static Builder newBuilder(ActionType actionType, String screenName) {
        return create(actionType, screenName);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** @return a builder holding a copy of the given description */
    public static Builder from(EventBuilder source) {
        Builder builder = new Builder();
        try {
            JSONObject copy = new JSONObject(source.json.toString());
            java.util.Iterator<String> keys = copy.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.json.put(key, copy.get(key));
            }
        } catch (JSONException e) {
            // the copy of a valid object is valid
        }
        return builder;
    }

    @Override
    public String getText() {
        return json.optString(KEY_TEXT, null);
    }

    @Override
    public String getTitle() {
        return json.optString(KEY_TITLE, null);
    }

    @Override
    public String getDescription() {
        return json.optString(KEY_DESCRIPTION, null);
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    /** Fluent builder of an {@link EventBuilder}; null values are left out. */
    public static class Builder {
        public final JSONObject json = new JSONObject();

        public final Builder put(String key, Object value) {
            JsonUtils.putValueSafe(json, key, value);
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            return put("action", actionType == null ? null : actionType.toString());
        }

        public Builder withActionType(ActionType actionType) {
            return setActionType(actionType);
        }

        public Builder setType(String type) {
            return put("type", type);
        }

        public Builder setViewType(String viewType) {
            return put("viewType", viewType);
        }

        public Builder setFragment(boolean fragment) {
            return put("fragment", fragment);
        }

        public Builder setTargetName(String targetName) {
            return put("targetName", targetName);
        }

        public Builder setName(String name) {
            return put(KEY_TITLE, name);
        }

        public Builder setScreenName(String screenName) {
            return put("screenName", screenName);
        }

        public Builder setLabel(String label) {
            return put("label", label);
        }

        public Builder setUnhandledTexts(Collection<String> texts) {
            return put("unhandledTexts", texts == null || texts.isEmpty() ? null : new JSONArray(texts));
        }

        public Builder setText(String text) {
            return put(KEY_TEXT, text);
        }

        public Builder setTag(String tag) {
            return put("tag", tag);
        }

        public Builder setBeaconValue(String beaconValue) {
            return put("beaconValue", beaconValue);
        }

        public Builder setSensitive(boolean sensitive) {
            return put("sensitive", sensitive);
        }

        public Builder setLocation(Point location) {
            return put("location", location == null ? null : JsonUtils.pointToJson(location));
        }

        public Builder setIndex(int index) {
            return put("index", index);
        }

        public Builder setForced(boolean forced) {
            return put("forced", forced);
        }

        public Builder setViewName(String viewName) {
            return put("viewName", viewName);
        }

        public Builder setIdentifier(String identifier) {
            return put("identifier", identifier);
        }

        public Builder setSelector(String selector) {
            return put("selector", selector);
        }

        public Builder setViewId(String viewId) {
            return put("viewId", viewId);
        }

        public Builder setDescription(String description) {
            return put(KEY_DESCRIPTION, description);
        }

        public Builder setPathType(String pathType) {
            return put("pathType", pathType);
        }

        public Builder setX(float x) {
            return put("x", x);
        }

        public Builder setY(float y) {
            return put("y", y);
        }

        /** Takes the position of the event's (first) touch. */
        public Builder setEventInfo(EventInfo eventInfo) {
            EventCoordinates touch = eventInfo == null ? null : eventInfo.getViewData();
            if (touch != null && touch.size() > 0) {
                setX(touch.getX()).setY(touch.getY());
            }
            return this;
        }

        public Builder withEvent(EventInfo eventInfo) {
            return setEventInfo(eventInfo);
        }

        /** Takes the end position of the event's gesture, when it has one. */
        public Builder setInfo(EventInfo eventInfo) {
            EventCoordinates end = eventInfo == null ? null : eventInfo.getViewModel();
            if (end != null && end.size() > 0) {
                put("endX", end.getX());
                put("endY", end.getY());
            }
            return this;
        }

        public Builder withOwner(EventInfo eventInfo) {
            return setInfo(eventInfo);
        }

        public EventBuilder build() {
            return new EventBuilder(json);
        }
    }
}
