package com.soltefen.mobile.content;

import com.soltefen.mobile.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A description whose texts (text, title, description) may have to be sent encrypted.
 */
public abstract class TextContent implements JsonSerializable {

    public static final String KEY_TEXT = "text";
    public static final String KEY_TITLE = "name";
    public static final String KEY_DESCRIPTION = "description";

    public abstract String getText();

    public abstract String getTitle();

    public abstract String getDescription();

    /** @return a copy of the content's JSON whose texts can be replaced */
    public static Copy copyOf(TextContent content) {
        return new Copy(content.toJson());
    }

    /** A copy of a content's JSON; a null text removes the key. */
    public static class Copy {
        public final JSONObject source;
        public final JSONObject replaced = new JSONObject();

        public Copy(JSONObject source) {
            this.source = source;
        }

        public Copy withText(String text) throws JSONException {
            replaced.put(KEY_TEXT, text == null ? JSONObject.NULL : text);
            return this;
        }

        public Copy withTitle(String title) throws JSONException {
            replaced.put(KEY_TITLE, title == null ? JSONObject.NULL : title);
            return this;
        }

        public Copy withDescription(String description) throws JSONException {
            replaced.put(KEY_DESCRIPTION, description == null ? JSONObject.NULL : description);
            return this;
        }

        public JSONObject build() throws JSONException {
            JSONObject result = new JSONObject(source.toString());
            java.util.Iterator<String> keys = replaced.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = replaced.get(key);
                if (value == JSONObject.NULL) {
                    result.remove(key);
                } else {
                    result.put(key, value);
                }
            }
            return result;
        }
    }
}
