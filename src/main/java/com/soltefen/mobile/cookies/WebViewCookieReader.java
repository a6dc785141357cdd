/*
 * Reads the WebView cookie string for one domain and keeps only entries whose name is whitelisted,
 * keeping each entry's text as the manager gave it.
 */
package com.soltefen.mobile.cookies;

import android.webkit.CookieManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collection;

public class WebViewCookieReader implements CookieReader {

    public static final String SEPARATOR = ";";

    public static final Logger logger = LogFactory.getLogger(WebViewCookieReader.class);

    public final String domain;
    public final CookieManager cookieManager;

    public WebViewCookieReader(String domain) {
        this(domain, CookieManager.getInstance());
    }

    public WebViewCookieReader(String domain, CookieManager cookieManager) {
        this.domain = domain;
        this.cookieManager = cookieManager;
    }

    @Override
    public String readCookies(Collection<String> cookieWhitelist) {
        if(cookieManager == null) {
            return null;
        }
        try {
            String cookieStr = cookieManager.getCookie(domain);
            if (cookieStr != null) {
                boolean cookieAdded = false;
                StringBuilder builder = new StringBuilder(500);
                // Entries are split on the semicolon only, so a space after it stays in the entry:
                // "a=1; x=9; b=2" with whitelist {b} gives " b=2", while the name check below
                // trims it.
                for(String cookie : cookieStr.split(SEPARATOR)) {
                    String name = cookie.split("=")[0].trim();
                    if (cookieWhitelist.contains(name)) {
                        builder.append(String.format("%s%s", cookieAdded ? SEPARATOR : "", cookie));
                        cookieAdded = true;
                    }
                }
                // Unlike the java.net reader, a cookie string with no whitelisted entry yields an
                // empty string; null comes only when the domain has no cookies, the manager is
                // null, or an exception is caught.
                return builder.toString();
            }
        } catch (Exception e) {
            logger.log('e', "Exception trying to process cookie using webView cookie manager", e);
        }
        return null;
    }
}
