/*
 * Pairs a byte array, stored by reference and not copied, with an int tag. Equality needs the
 * exact class, the same tag and equal array contents, while the hash uses only the contents, so
 * equal objects always hash alike.
 */
package com.soltefen.mobile.events;

import java.util.Arrays;

public class SizedBytes {
    public final int tag;

    public final byte[] data;

    public SizedBytes(byte[] data, int tag) {
        this.data = data;
        this.tag = tag;
    }

    public static boolean equalOrNull(SizedBytes o1, SizedBytes o2) {
        // True when both are null or the same object, or when o1 equals o2; false when only one is
        // null.
        return o1 == o2 || (null != o1 && o1.equals(o2));
    }

    public int getTag() {
        return tag;
    }


    /**
     *
     * @return data as a byte[]
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != SizedBytes.class) return false;

        SizedBytes that = (SizedBytes) o;
        return getTag() == that.getTag() && Arrays.equals(getData(), that.getData());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
