/*
 * Reads WebView cookies for a domain like its parent, and also creates the CookieSyncManager
 * instance for the given context.
 */
package com.soltefen.mobile.cookies;

import android.content.Context;
import android.webkit.CookieSyncManager;

public class CookieSyncReader extends WebViewCookieReader {

    public CookieSyncReader(Context context, String domain) {
        super(domain);
        CookieSyncManager.createInstance(context);
    }
}
