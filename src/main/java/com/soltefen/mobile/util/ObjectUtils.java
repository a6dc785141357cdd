package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Map;

public class ObjectUtils {

    public final static Logger logger = LogFactory.getLogger(ObjectUtils.class);

    public static int hashSingle(Object obj) {
        return ObjectUtils.hashingFunc(obj != null ? obj.hashCode() : 0);
    }

    public static int hashTriple(Object obj1, Object obj2, Object obj3) {
        return ObjectUtils.hashingFunc(obj1 != null ? obj1.hashCode() : 0,
                obj2 != null ? obj2.hashCode() : 0,
                obj3 != null ? obj3.hashCode() : 0);
    }

    public static long parseLongOrDefault(final String longString) {
        long result = -1;

        if (longString != null) {
            try {
                result = Long.parseLong(longString);
            } catch (NumberFormatException nfe) {
                logger.log('e', "Convert string (" + longString + ") to long " +
                        "NumberFormatException: " + nfe.getMessage(), nfe);
            }
        }

        return result;
    }

    private static int hashingFunc(int... args) {
        final int prime = 31;
        int result = 1;
        for (int item : args) {
            result = prime * result + item;
        }
        return result;
    }

    public static String mapToString(Map<String, Object> map) {
        if (CollectionUtils.isEmptyMap(map)) {
            return "";
        }
        StringBuilder mapAsString = new StringBuilder("{");
        for (String key : map.keySet()) {
            mapAsString.append(key).append("=").append(map.get(key)).append(", ");
        }
        mapAsString.delete(mapAsString.length() - 2, mapAsString.length()).append("}");
        return mapAsString.toString();
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
