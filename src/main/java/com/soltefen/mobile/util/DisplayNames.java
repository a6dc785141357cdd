package com.soltefen.mobile.util;

import android.app.Activity;
import android.text.TextUtils;

import com.soltefen.mobile.GlassboxDisplayable;

public class DisplayNames {

    /**
     * Returns {@link GlassboxDisplayable} displayName if available,
     * otherwise the simple class name.
     * @param target object to name
     * @return display name
     */
    public static String getDisplayName(Object target) {

        final GlassboxDisplayable displayOverride = target instanceof GlassboxDisplayable ? 
                                                    (GlassboxDisplayable) target : null;
        
        // An empty displayName falls back to the class name, just like a missing one.
        if (displayOverride != null && !TextUtils.isEmpty(displayOverride.displayName()))
            return displayOverride.displayName();
        
        // A null target gives null.
        return target != null ? target.getClass().getSimpleName() : null;
    }

    /**
     * Returns the activity simple name - NOT SUPPOSED TO RETURN NULL!
     *
     * @param activity activity to name
     * @return activity name
     */
    public static String getActivityName(Activity activity) {
        // A null activity gives "", which keeps the method's non-null promise.
        return activity == null ? "" : activity.getClass().getSimpleName();
    }

    public static String stripPackageName(String className) {
        if (!TextUtils.isEmpty(className)) {
            final int package_separator = className.lastIndexOf(".");
            // Only a separator after position 0 is stripped, so "a.b.C" gives "C" and ".C" stays
            // unchanged.
            className = package_separator > 0 ? className.substring(package_separator + 1) : className;
        }
        return className;
    }
}
