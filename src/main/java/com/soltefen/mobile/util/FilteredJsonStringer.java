/*
 * Extends org.json's JSONStringer so a streamed object can drop some keys, rename others and
 * substitute fixed values. key() records flags for the key just written, and the next value() call
 * consumes and clears them. Each key() must therefore be followed by exactly one value() call. An
 * ignored key skips both the key and its value. An overridden key writes the value from the values
 * map in place of the caller's.
 */
package com.soltefen.mobile.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * a JSONStringer that filters some fields out and allows some aliases.
 */
@JsonStringerMarker
public class FilteredJsonStringer extends JSONStringer {

    public final Map<String, Object> values;
    public final Map<String, String> keyAliases;
    public final Collection<String> ignoredKeys;

    public FilteredJsonStringer(){
        this(Collections.<String, Object>emptyMap(), Collections.<String, String>emptyMap(), Collections.<String>emptyList());
    }

    public FilteredJsonStringer(Map<String, Object> values, Map<String, String> keyAliases, Collection<String> ignoredKeys) {
        super();
        this.values = values;
        this.keyAliases = keyAliases;
        this.ignoredKeys = ignoredKeys;
    }

    public boolean hasKeyOverride = false;
    public boolean skipValue = false;
    public Object overrideValue = null;

    @Override
    public JSONStringer key(String key) throws JSONException {
        // The key is never passed to super, so nothing is written for it, and the flag makes the
        // next value() discard its argument.
        if(ignoredKeys.contains(key)) {
            skipValue = true;
            return this;
        }

        // The override lookup uses the original key name, before any alias is applied.
        if(values.containsKey(key)) {
            hasKeyOverride = true;
            overrideValue = values.get(key);
        }

        if(keyAliases.containsKey(key)) {
            return super.key(keyAliases.get(key));
        }
        return super.key(key);
    }

    @Override
    public JSONStringer value(Object object) throws JSONException {
        try {
            final Object value = hasKeyOverride ? overrideValue : object;
            return skipValue ? this : super.value(value);
        } finally {
            skipValue = false;
            hasKeyOverride = false;
            overrideValue = null;
        }
    }
}
