package com.soltefen.mobile.cookies;

import java.util.Collection;

/**
 * Each implementation reads one cookie source; CookieReaders builds the set in use.
 */
public interface CookieReader {

/**
 * readCookies returns a string representation of the cookies for this application context.
 * @param cookieWhitelist A collection of cookie names that should be returned.
 * @return a string containing only the cookies whose name appears in the {@code cookieWhitelist} collection.
 */
    public String readCookies(Collection<String> cookieWhitelist);
}
