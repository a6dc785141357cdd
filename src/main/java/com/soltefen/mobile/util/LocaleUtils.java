/*
 * Returns the JDK's constant United States locale, regardless of device settings.
 */
package com.soltefen.mobile.util;

import java.util.Locale;

public class LocaleUtils {

    public static Locale getUsLocale(){
        return Locale.US;
    }
}
