/*
 * Accepts cookie name-value maps from responses, plus a persist flag.
 */
package com.soltefen.mobile.network2;

import java.util.Map;

public interface CookieStore {

    void saveCookies(Map<String, String> map, boolean persist);
}
