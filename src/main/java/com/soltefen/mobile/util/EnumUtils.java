/*
 * Enum helpers for case-insensitive constant lookup and for building EnumSets by filtering or
 * intersecting, with both set builders returning an empty set rather than failing when nothing
 * matches.
 */
package com.soltefen.mobile.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnumUtils {

    public static <V extends Enum> V valueOfIgnoreCase(Class<V> enumeration, String name) {
        for (V constant : enumeration.getEnumConstants()) {
            // Lookup compares names ignoring case and returns null when nothing matches; a null
            // name throws.
            if (constant.name().compareToIgnoreCase(name) == 0) {
                return constant;
            }
        }
        return null;
    }

    public static <T extends Enum> String nameOf(T e) {
        return e.name();
    }

    /**
     * @param enumType the class inheriting {@link Enum}
     * @param f     removes element if predicate is false otherwise not
     * @return an EnumSet filtered using the given predicate
     */
    public static <T extends Enum<T>> EnumSet<T> filterEnumSet(Class<T> enumType, Predicate<T> f) {
        List<T> filteredElements = new ArrayList<>();
        for (T e : enumType.getEnumConstants()) {
            if (f.test(e)) {
                filteredElements.add(e);
            }
        }
        // EnumSet.copyOf throws on an empty non-EnumSet collection, so the empty case goes through
        // noneOf.
        return filteredElements.isEmpty() ? EnumSet.noneOf(enumType) : EnumSet.copyOf(filteredElements);
    }

    public static <T extends Enum<T>> EnumSet<T> intersectEnumSet(Class<T> enumType, Set<T> a, Set<T> b) {
        Set<T> res = new HashSet<>();
        for (T element : a) {
            if (b.contains(element)) {
                res.add(element);
            }
        }
        // Same empty-case guard as filterEnumSet; only elements of a that are also in b are kept.
        return res.isEmpty() ? EnumSet.noneOf(enumType) : EnumSet.copyOf(res);
    }
}
