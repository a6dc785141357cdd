/*
 * Builds and caches the cookie readers used to pull whitelisted cookies. The first createReaders
 * call fills the static list with a java.net reader and then a WebView reader for a domain derived
 * from the package name. A reader that fails to build is logged and left out, so the list holds
 * two, one or no readers. Later calls return that same list and ignore their context.
 */
package com.soltefen.mobile.cookies;

import android.content.Context;
import android.text.TextUtils;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CookieReaders {
    public static final Logger logger = LogFactory.getLogger(CookieReaders.class);

    public static Collection<CookieReader> readers;

    public static Collection<CookieReader> createReaders(Context context){
        if(readers == null){
            readers = new ArrayList<CookieReader>();
            String appDomain = null;
            try {
                readers.add(new JavaNetCookieReader());
            } catch (Exception e) {
                logger.log('e', "Could not create JavaNetCookieReader", e);
            }
            try {
                appDomain = getAppDomain(context);
                readers.add(new WebViewCookieReader(appDomain));
            } catch (Throwable t) {
                logger.log('e', "Could not create WebKitCookieReader for app domain %s", t, appDomain);
            }
        }
        return readers;
    }

    // Reverses the package name parts, e.g. "com.example.app" becomes "app.example.com"
    public static String getAppDomain(Context context) {
        String appDomain;
        String currAppPkg = context.getPackageName();
        if (currAppPkg != null) {
            // Arrays.asList gives a fixed-size view of the split array, which still allows the
            // in-place reverse below.
            List<String> parts = Arrays.asList(currAppPkg.split("\\."));
            Collections.reverse(parts);
            appDomain = TextUtils.join(".", parts);
        } else {
            appDomain = null;
        }
        return appDomain;
    }

}
