package com.soltefen.mobile.payload;

import java.util.Arrays;

/**
 * One masking action on a captured HTTP body: 1 = drop the payload, 2 = mask the field at the JSON path.
 */
public class MaskAction implements Comparable<MaskAction> {

    public final int type;
    public final byte[] path;

    public MaskAction(int type, byte[] path) {
        this.type = type;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public byte[] getPath() {
        return path;
    }

    @Override
    public int compareTo(MaskAction other) {
        if (type != other.type) {
            return type < other.type ? -1 : 1;
        }
        int length = Math.min(path.length, other.path.length);
        for (int i = 0; i < length; i++) {
            if (path[i] != other.path[i]) {
                return path[i] < other.path[i] ? -1 : 1;
            }
        }
        return path.length - other.path.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaskAction && ((MaskAction) o).type == type && Arrays.equals(((MaskAction) o).path, path);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.hashCode(path);
    }
}
