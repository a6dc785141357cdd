/*
 * Converts between orientation labels and numeric ids: Undefined 0, Portrait 1, Landscape 2.
 * toOrientationId and toOrientationName fall back to Portrait, or 1, for null, unknown labels and
 * unknown ids. toOrientationLabel uses a separate mapping, so id 1 yields Landscape there but
 * Portrait in toOrientationName.
 */
package com.soltefen.mobile.util;

public class OrientationUtils {

    public static final String UNDEFINED =  "Undefined";
    public static final String PORTRAIT = "Portrait";
    public static final String LANDSCAPE = "Landscape";

    public static int toOrientationId(final String label) {
        // Guard required because a switch on a null String throws NullPointerException. Null is
        // treated like an unknown label.
        if (label == null) {
            return 1;
        }
        switch(label) {
            case PORTRAIT:
                return 1;
            case LANDSCAPE:
                return 2;
            case UNDEFINED:
                return 0;
            default:
                return 1;
        }
    }

    public static String toOrientationName(final int labelId) {
        switch(labelId) {
            case 1:
                return PORTRAIT;
            case 2:
                return LANDSCAPE;
            case 0:
                return UNDEFINED;
            default:
                return PORTRAIT;
        }
    }

    // 0 and 2 map to portrait, any other value to landscape
    public static String toOrientationLabel(final int labelId) {
        switch(labelId) {
            case 0:
                return PORTRAIT;
            case 2:
                return PORTRAIT;
            default:
                return LANDSCAPE;
        }
    }

}
