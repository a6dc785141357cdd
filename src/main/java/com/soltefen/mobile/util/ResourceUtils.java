/*
 * Looks up a string resource in the app's own package by its resource name at runtime. It returns
 * null when no such resource exists or the lookup throws.
 */
package com.soltefen.mobile.util;

import android.content.Context;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

public class ResourceUtils {

    public static final Logger logger = LogFactory.getLogger(ResourceUtils.class);

    public static String getResourceString(Context context, String resourceString) {
        String resource = null;
        try {
            String packageName = context.getPackageName();
            int id = context.getResources().getIdentifier(resourceString, "string", packageName);
            // getIdentifier returns 0 when no string resource has that name, so resource stays
            // null.
            if (id > 0) {
                resource = context.getResources().getString(id);
            }
        }
        catch(Exception e) {
            // Any failure, such as a null context, is logged, and null is returned.
            logger.log('e', "Failed to load resource = '%s'", resourceString, e);
        }
        return resource;
    }
}
