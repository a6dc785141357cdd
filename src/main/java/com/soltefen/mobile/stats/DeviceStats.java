package com.soltefen.mobile.stats;

/** The device statistics event. */
public final class DeviceStats {

    /** Event name of a device statistics event. */
    public static final String TYPE = "deviceStats";

    private DeviceStats() {
    }
}
