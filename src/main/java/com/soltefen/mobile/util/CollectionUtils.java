/*
 * Static helpers for working with collections and maps that may be null: typed map reads with
 * fallbacks, first and last lookups, map and filter steps that skip nulls, folding, equality
 * checks, display strings and hash codes. Methods that build a collection choose its shape from
 * the source: a List source gives an ArrayList, or an immutable empty list when the source is
 * empty, and any other source gives a HashSet or an immutable empty set. anyContainedIn is built
 * on fold. Many methods return early on null or empty input instead of throwing.
 */
package com.soltefen.mobile.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility function to perform operations on {@link Collection}.
 */
public final class CollectionUtils {

    /**
     * The cast is unchecked, so a stored value of the wrong type fails only where the caller uses
     * the result; a missing key and a stored null both give the fallback.
     */
    public static <T> T getValue(Map<String, Object> map, String key, T fallback) {
        if (key == null || isEmptyMap(map)) {
            return fallback;
        }
        final T value = (T) map.get(key);
        return value != null ? value : fallback;
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static <T> T first(List<T> list) {
        return isNullOrEmpty(list) ? null : list.get(0);
    }

    public static <T> T firstOrDefault(List<T> list, T defaultValue) {
        // A null first element also yields the default.
        return isNullOrEmpty(list) || list.get(0) == null ? defaultValue : list.get(0);
    }

    public static <T> T last(List<T> list) {
        return isNullOrEmpty(list) ? null : list.get(list.size() - 1);
    }

    public static <T> T lastOrDefault(List<T> list, T defaultValue) {
        return isNullOrEmpty(list) || list.get(list.size() - 1) == null ? defaultValue : list.get(list.size() - 1);
    }

    /**
     * Walks the whole collection, for collections without index access; null or empty input gives
     * null.
     */
    public static <T> T last(Collection<T> list) {
        T lastElement = null;
        if (!isNullOrEmpty(list)) {
            for (T element : list) {
                lastElement = element;
            }
        }
        return lastElement;
    }

    public static <T> void addAllNonNull(Collection<T> target, Collection<? extends T> source) {
        if (source != null) {
            // Only source is checked for null; target must not be null.
            target.addAll(source);
        }
    }

    /**
     * Null source gives null and empty source gives an immutable empty collection. Null items are
     * skipped, exceptions from the converter are swallowed, and null results are dropped, so [a,
     * null, b] with b's conversion throwing yields a one-element list.
     */
    public static <S, D> Collection<D> mapNonNull(Collection<S> source, ThrowingFunction<S, D> converter) {
        if (source == null) {
            return null;
        }
        if (source.isEmpty()) {
            // The empty result is immutable, unlike the ArrayList or HashSet returned for
            // non-empty input.
            return emptyOf(source);
        }

        final Collection<D> target = newEmptyCollection(source);
        for (S item : source) {
            if (item != null) {
                D dItem = null;
                try {
                    dItem = converter.apply(item);
                } catch (Exception e) {
                    // avoid reporting error
                }
                if (dItem != null) {
                    target.add(dItem);
                }
            }
        }
        return target;
    }

    public static <S, D> D fold(Collection<S> source, Reducer<S, D> aggregation, D seed) {
        // Null or empty source gives null, not the seed.
        if (isNullOrEmpty(source) || aggregation == null) {
            return null;
        }
        // The accumulator is threaded through the elements in iteration order.
        D acc = seed;
        for (S s : source) {
            acc = aggregation.reduce(acc, s);
        }
        return acc;
    }

    /**
     * Any non-List collection, a Queue for example, gets the empty set.
     */
    public static <D> Collection<D> emptyOf(Collection anyCollection) {
        if (anyCollection instanceof List) {
            return Collections.emptyList();
        }
        return Collections.emptySet();
    }

    public static <T> Collection<T> filter(Collection<T> source, Predicate<T> p) {
        if (source == null) {
            return null;
        }
        if (source.isEmpty()) {
            return emptyOf(source);
        }
        final Collection<T> target = newEmptyCollection(source);
        for (T item : source) {
            // Null items are dropped before the predicate sees them.
            if (item != null && p.test(item)) {
                target.add(item);
            }
        }
        return target;
    }

    public static <T> boolean equalCollections(Collection<T> c1, Collection<T> c2) {
        if (c1 == null && c2 == null) {
            return true;
        }
        if (c1 == null || c2 == null) {
            return false;
        }
        // Two empty collections count as equal even when one is a list and the other a set, which
        // c1.equals(c2) alone would reject.
        if (c1.isEmpty() && c2.isEmpty()) {
            return true;
        }
        if (c1.size() != c2.size()) {
            return false;
        }
        return c1.equals(c2);
    }

    public static <T> boolean equalInOrder(Collection<T> c1, Collection<T> c2) {
        if (c1 == null && c2 == null) {
            return true;
        }
        if (c1 == null || c2 == null) {
            return false;
        }
        if (c1.isEmpty() && c2.isEmpty()) {
            return true;
        }
        if (c1.size() != c2.size()) {
            return false;
        }
        // Sizes are already known to match, so both iterators end together.
        final Iterator<T> ci1 = c1.iterator();
        final Iterator<T> ci2 = c2.iterator();

        while (ci1.hasNext() && ci2.hasNext()) {
            final T c1item = ci1.next();
            final T c2item = ci2.next();
            if (!c1item.equals(c2item)) {
                return false;
            }
        }
        /*
         * Finished iterating and all items are equal.
         */
        return true;
    }

    public static Boolean anyContainedIn(Collection<String> items, final List<String> filter) {

        // Gives null for null or empty items, because fold does; otherwise true once any item is
        // in filter. For items [a, b] and filter [b] the accumulator goes false, then true.
        return fold(items, new Reducer<String, Boolean>() {
            @Override
            public Boolean reduce(Boolean acc, String value) {
                return acc || (!isNullOrEmpty(filter) && filter.contains(value));
            }
        }, false);
    }

    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> Collection<T> newEmptyCollection(Collection from) {
        if (from instanceof List<?>){
            return new ArrayList<>();
        }
        return new HashSet<>();
    }

    public static String toDisplayString(Collection<?> collection) {
        if (isNullOrEmpty(collection)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder("[");
        for (Object element : collection) {
            sb.append(element).append(", ");
        }
        // Drops the trailing ", " before closing the bracket; null or empty input gives "" rather
        // than "[]".
        return sb.delete(sb.length() - 2, sb.length()).append("]").toString();
    }

    public static int listHashCode(Collection<?> collection) {
        if (collection == null) {
            return 0;
        }
        int result = 1;
        for (Object element : collection) {
            // Uses the same formula as List.hashCode, so for a List it matches the list's own hash
            // code; a null collection gives 0.
            result = 31 * result + (element == null ? 0 : element.hashCode());
        }
        return result;
    }
}
