package com.soltefen.mobile.config;

import com.soltefen.mobile.payload.DeviceInfo;

import java.util.Collection;

/**
 * Condition over a device's properties. FieldFilter and NestedQuery implement it.
 */
public interface Query {
    /**
     * Determines whether this query matches the given device
     *
     * @param deviceInfo     properties describing the device
     * @param excludeFilters fields whose filters are treated as matched
     * @return true if the query is satisfied, false otherwise
     */
    boolean matches(DeviceInfo deviceInfo, Collection<String> excludeFilters);
}
