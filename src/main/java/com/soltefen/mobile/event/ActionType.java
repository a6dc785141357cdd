/*
 * Defines the kinds of user and system actions, each with a display label and one of five integer
 * categories, and gives null-tolerant or null-requiring predicates over those categories plus
 * lookup by label. Labels are indexed in BY_LABEL by a static block that runs after every constant
 * exists.
 */
package com.soltefen.mobile.event;

import java.util.HashMap;
import java.util.Map;

public enum ActionType {

    Back("Navigate back", ActionType.CATEGORY_NAVIGATION),
    Activity("View Loaded", ActionType.CATEGORY_SYSTEM),
    Tap("Tap", ActionType.CATEGORY_INTERACTION),
    SetText("SetText", ActionType.CATEGORY_STATE),
    LongPress("Long Press", ActionType.CATEGORY_INTERACTION),
    Swipe("Swipe", ActionType.CATEGORY_GESTURE),
    ZoomOut("Zoom Out", ActionType.CATEGORY_GESTURE),
    ZoomIn("Zoom In", ActionType.CATEGORY_GESTURE),
    Scroll("Scroll", ActionType.CATEGORY_GESTURE),
    Tilt("Tilt", ActionType.CATEGORY_NAVIGATION),
    UnHandledException("UnHandledException", ActionType.CATEGORY_SYSTEM),
    Alert("Alert", ActionType.CATEGORY_SYSTEM),
    NonNative("NonNative", ActionType.CATEGORY_SYSTEM),
    PageUnload("PageUnload", ActionType.CATEGORY_STATE),
    Background("Background", ActionType.CATEGORY_NAVIGATION);

    /**
     * Keyed by label, not by constant name: fromLabel("Long Press") finds LongPress, while
     * fromLabel("LongPress") finds nothing.
     */
    public static Map<String, ActionType> BY_LABEL = new HashMap<>();
    public static final int CATEGORY_GESTURE = 1;
    public static final int CATEGORY_INTERACTION = 0;
    public static final int CATEGORY_NAVIGATION = 2;
    public static final int CATEGORY_STATE = 3;
    public static final int CATEGORY_SYSTEM = 4;

    public int category;
    public String label;

    /**
     * The first argument becomes the label, which toString also returns, so Back prints as
     * "Navigate back".
     */
    ActionType(String name, int category) {
        this.label = name;
        this.category = category;
    }

    public static boolean isGesture(ActionType aType) {
        if (null == aType) {
            return false;
        }
        return CATEGORY_GESTURE == aType.category;
    }

    /**
     * True for Tap and LongPress (interaction) and for Swipe, ZoomIn, ZoomOut and Scroll
     * (gesture); null gives false.
     */
    public static boolean isInput(ActionType aType) {
        return isInteraction(aType) || isGesture(aType);
    }

    public static boolean isInteraction(ActionType aType) {
        if (null == aType) {
            return false;
        }
        return CATEGORY_INTERACTION == aType.category;
    }

    public static boolean isTapOrLongPress(ActionType aType) {
        return (aType == ActionType.Tap || aType == ActionType.LongPress);
    }

    public static ActionType fromLabel(String aLabel) {
        return BY_LABEL.get(aLabel);
    }

    /**
     * Unlike isGesture and isInteraction, this and isStateChange read aType.category directly, so
     * aType must not be null.
     */
    public static boolean isNavigation(ActionType aType) {
        return CATEGORY_NAVIGATION == aType.category;
    }

    public static boolean isStateChange(ActionType aType) {
        return CATEGORY_STATE == aType.category;
    }

    /**
     * Unknown labels fall back to NonNative, so withLabel("LongPress") yields NonNative, while
     * withLabel("Long Press") yields LongPress.
     */
    public static ActionType withLabel(String nonNativeEvent) {
        ActionType type = fromLabel(nonNativeEvent);
        return type != null ? type : ActionType.NonNative;
    }

    @Override
    public String toString() {
        return label;
    }

    static {
        for (ActionType aType : values()) {
            BY_LABEL.put(aType.label, aType);
        }
    }

}
