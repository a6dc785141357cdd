/*
 * Decides whether an Android Context is accepted by comparing its runtime class name, lowercased,
 * against a set of lowercased fragments gathered at construction; an empty set accepts every
 * non-null context.
 */
package com.soltefen.mobile.config;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContextClassMatcher implements ContextFilter {
    public final Set<String> classNames = new HashSet<>();

    public ContextClassMatcher(List<Object> classNames) {
        for (Object name : classNames) {
            // Each entry is stringified and lowercased once here, so matching in accepts is
            // case-insensitive; a null entry becomes the string "null".
            this.classNames.add(String.valueOf(name).toLowerCase());
        }
    }

    @Override
    public boolean accepts(Context context) {
        if (context == null) {
            return false;
        }
        if (classNames.isEmpty()) {
            return true;
        }

        String contextClassName = context.getClass().getName().toLowerCase();
        for (String name : classNames) {
            // A fragment matches as a prefix or a suffix of the full class name, e.g. "activity"
            // accepts com.example.MainActivity, but a fragment found only in the middle of the
            // name does not match.
            if (contextClassName.startsWith(name) || contextClassName.endsWith(name) || contextClassName.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
