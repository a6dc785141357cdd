package com.soltefen.mobile.view.tags;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Custom names the app gives to views; a tagged view is reported under its tag. Service id 16.
 */
public class CustomViewTagger {

    public final Map<View, String> tags = new WeakHashMap<>();

    /** Tags the view; a null tag removes it. */
    public synchronized void setTag(View view, String tag) {
        if (view == null) {
            return;
        }
        if (tag == null) {
            tags.remove(view);
        } else {
            tags.put(view, tag);
        }
    }

    public synchronized boolean hasTag(View view) {
        return view != null && tags.containsKey(view);
    }

    public synchronized String getTag(View view) {
        return view == null ? null : tags.get(view);
    }
}
