/*
 * Reads cookies from the process-wide java.net cookie store and keeps only whitelisted names,
 * joined as name=value pairs separated by semicolons.
 */
package com.soltefen.mobile.cookies;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.Collection;
import java.util.List;

public class JavaNetCookieReader implements CookieReader {

    public static final Logger logger = LogFactory.getLogger(JavaNetCookieReader.class);

    public final CookieHandler cookieHandler;

    public JavaNetCookieReader() {
        this(CookieManager.getDefault());
    }

    public JavaNetCookieReader(CookieHandler cookieHandler) {
        this.cookieHandler = cookieHandler;
    }

    @Override
    public String readCookies(Collection<String> cookieWhitelist) {
        // The handler can be any CookieHandler or null; only a CookieManager exposes a store, so
        // anything else, null included, yields null.
        if(!(cookieHandler instanceof CookieManager)) {
            return null;
        }
        try {
            CookieManager manager = (CookieManager) cookieHandler;
            CookieStore cookieStore = manager.getCookieStore();
            List<HttpCookie> cookieList = cookieStore != null ? cookieStore.getCookies() : null;
            if (cookieList != null && !cookieList.isEmpty()) {
                // Tracks whether a pair is already written so a separator goes only between pairs:
                // store cookies a=1, x=9, b=2 with whitelist {a, b} give "a=1;b=2".
                boolean atLeastOneCookie = false;
                StringBuilder cookies = new StringBuilder(500);
                for (HttpCookie cookie : cookieList) {
                    String cookieName = cookie.getName();
                    if (cookieWhitelist.contains(cookieName)) {
                        String cookieValue = cookie.getValue();
                        cookies.append(String.format("%s%s=%s", atLeastOneCookie ? ";" : "",cookieName, cookieValue));
                        logger.log('d', "Processed cookie [name : %s]", cookieName);
                        atLeastOneCookie = true;
                    }
                }
                // No whitelisted match leaves the builder empty, and the method then falls through
                // to null rather than returning an empty string.
                if (cookies.length() > 0) {
                    return cookies.toString();
                }
            }
        } catch (Exception e) {
            logger.log('e', "Exception parsing cookies using Cookie store", e);
        }
        return null;
    }
}
