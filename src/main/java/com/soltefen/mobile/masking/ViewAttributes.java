/*
 * Holds one immutable attribute of a view as a key and value, with an integer level and a
 * visibility flag. The ATTR constants give the key strings for id, hint, class name and content
 * description.
 */
package com.soltefen.mobile.masking;

public class ViewAttributes {

    public final String key;
    public final String value;
    public final int level;

    public static final String ATTR_ID = "id";
    public static final String ATTR_HINT = "hint";
    public static final String ATTR_CLASS_NAME = "class_name";
    public static final String ATTR_CONTENT_DESCRIPTION = "content_description";

    public final boolean visible;

    public ViewAttributes(String key, String value, int level, boolean visible) {
        this.key = key;
        this.value = value;
        this.level = level;
        this.visible = visible;
    }

    public int getLevel() {
        return level;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public boolean isVisible() {
        return visible;
    }
}
