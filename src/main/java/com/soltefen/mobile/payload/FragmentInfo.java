package com.soltefen.mobile.payload;

/**
 * A fragment shown in the current activity, known by its name.
 */
public class FragmentInfo {

    public final String name;

    public FragmentInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FragmentInfo && (name == null ? ((FragmentInfo) o).name == null : name.equals(((FragmentInfo) o).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
