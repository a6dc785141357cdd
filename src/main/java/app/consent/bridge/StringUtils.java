package app.consent.bridge;

import android.text.TextUtils;

/**
 * Class for Utility functions regarding String manipulation.
 */
public class StringUtils {

    /**
     * Removes the '.js' suffix, taking the first letter case variant that occurs in the input.
     */
    public static String stripJsSuffix(String input) {
        // Only one case variant is removed, e.g. "a.js.JS" becomes "a.JS". Null and empty input
        // are returned unchanged.
        if (!TextUtils.isEmpty(input)) {
            if (input.contains(".js")) {
                input = input.replace(".js", "");
            } else if (input.contains(".JS")) {
                input = input.replace(".JS", "");
            } else if (input.contains(".Js")) {
                input = input.replace(".Js", "");
            } else if (input.contains(".jS")) {
                input = input.replace(".jS", "");
            }
        }
        return input;
    }

    public static boolean isBlank(String appVersionCode) {
        // Null input is blank, as are the literal texts "null" and "undefined".
        return TextUtils.isEmpty(appVersionCode) || appVersionCode.equals("null") || appVersionCode.equals("undefined");
    }
}
