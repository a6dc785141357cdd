package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ByteArrays {

    public static final Logger logger = LogFactory.getLogger(ByteArrays.class);

    public static int indexOf(byte[] target, byte[] pattern) {
        return indexOfFrom(target, pattern, 0/*start*/);
    }

    public static int indexOfFrom(byte[] target, byte[] pattern, int start) {
        return indexOfInRange(target, pattern, start, target.length/*length*/);
    }

    public static <T> T firstElement(Collection<T> col) {
        if (col.isEmpty()) {
            return null;
        }
        if (col instanceof List) {
            List<T> chunksList = (List<T>) col;
            return chunksList.get(0);
        } else {
            return col.iterator().next();
        }
    }

    public static boolean containsAnyAt(Collection<byte[]> collection, byte[] content, int start, int length) {
        if ((collection == null) || (collection.size() == 0) || (content == null) || (content.length < start + length) || start < 0 || length < 0) {
            logger.log('e', "wrong inputs, collection=%s, offset=%d, length=%d, source=%s", collection, start, length, logger.toString(content));
            return false;
        }
        for (byte[] chunk : collection) {
            if (contains(content, chunk, start, length)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesSequence(Collection<byte[]> patterns, byte[] content, int[] indexStart, int[] indexLength, int collectionSize) {
        if ((patterns == null) || (patterns.size() == 0) || (content == null) || (indexStart.length < collectionSize) ||
                (indexLength.length < collectionSize)) {
            logger.log('e', "wrong inputs, collection=%s, indexStart=%s, indexLength=%s, content=%s", patterns, indexStart, indexLength, logger.toString(content));
            return false;
        }
        if (patterns.size() != collectionSize) {
            return false;
        }
        Iterator<byte[]> iterator = patterns.iterator();
        int index = 0;
        while (index < collectionSize) {
            byte[] chunk = iterator.next();
            int start = indexStart[index];
            if (content.length < start + indexLength[index]) {
                logger.log('e', "wrong input i=%d, content.length=%d, indexStart=%d, indexLength=%d",
                        index, content.length, start, indexLength[index]);
                return false;
            }
            for (int i = 0; i < indexLength[index]; i++) {
                if (chunk[i] != content[start + i]) {
                    return false;
                }
            }
            index++;
        }
        return true;
    }

    public static boolean contains(byte[] target, byte[] pattern, int start, int length) {
        return indexOfInRange(target, pattern, start, start + length) >= 0;
    }

    public static int indexOfInRange(byte[] target, byte[] pattern, int start, int end) {
        if (target.length == 0 || pattern.length == 0) {
            return -1;
        }
        if (pattern.length > target.length) {
            return -1;
        }
        for(int i = start; i < end; i++) {
            if (target[i] == pattern[0]) {
                boolean found = true;
                for(int j = 0; j < pattern.length; j++) {
                    if (target.length <= i + j || pattern[j] != target[i + j]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }
}
