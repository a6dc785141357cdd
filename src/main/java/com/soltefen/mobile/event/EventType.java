/*
 * Lists the event categories, each with a fixed integer code and a name equal to its constant
 * name, and looks them up by code or by name through two maps that a static block fills once every
 * constant exists.
 */
package com.soltefen.mobile.event;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum EventType {
    userEvent(0, "userEvent"),
    crashReport(1, "crashReport"),
    custom(2, "custom"),
    configuration(3, "configuration"),
    rawCapture(4, "rawCapture"),
    domEvent(5, "domEvent"),
    deviceStats(6, "deviceStats"),
    batchEvent(7, "batchEvent"),
    clickMap(8, "clickMap"),
    thirdPartyEvent(9, "thirdPartyEvent"),
    debug(10, "debug");

    public static Map<Integer, EventType> BY_CODE = new HashMap<>();
    public static Map<String, EventType> BY_NAME = new HashMap<>();
    
    public int code;
    public String name;

    EventType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns null for any code outside the 0 to 10 range, for example fromCode(11).
     */
    public static EventType fromCode(int c) {
        return BY_CODE.get(c);
    }

    /**
     * A null, empty or unknown name gives null rather than an exception, so fromName("userEvent")
     * returns userEvent and fromName("UserEvent") returns null.
     */
    public static EventType fromName(String name) {
        if (!TextUtils.isEmpty(name) && BY_NAME.containsKey(name)) {
            return BY_NAME.get(name);
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    static {
        for (EventType type : values()) {
            BY_CODE.put(type.code, type);
            BY_NAME.put(type.name, type);
        }
    }
}
