/*
 * Pairs a fixed name with a long value that can be replaced later through setValue.
 */
package com.soltefen.mobile.event;

public class NamedValue {

    private final String name;
    private long value;

    public NamedValue(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
