/*
 * Holds the comparison rules used by FieldFilter and the logical operators used by NestedQuery,
 * plus a static cache of device attributes. Each Operation receives the filter's value as
 * fieldValue and the device attribute as configValue, and picks string, number, Version or
 * collection handling from the runtime types of the two operands. Device attributes are read
 * through one process-wide ConfigCache built on first use.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;

import java.util.Collection;
import java.util.Map;

public class FilterUtils {

    public static final Logger LOG = LogFactory.getLogger(FilterUtils.class);

    /**
     * Created lazily by getConfigValue from the first DeviceInfo it receives and never replaced,
     * so later calls read that instance's attributes whatever DeviceInfo they pass.
     */
    public static ConfigCache cache;

    public enum LogicalOperator {
        /**
         * NestedQuery handles only and and or; xor makes its matches throw
         * UnsupportedOperationException.
         */
        and, or, xor
    }

    public enum Operation implements Comparison {

        eq {
            @Override
            public boolean matches(Object fieldValue, Object configValue) {
                // if both operands are strings, ignore case!
                if (areBothStrings(fieldValue, configValue)) {
                    return ((String) fieldValue).equalsIgnoreCase((String) configValue);
                }
                // A Version attribute is compared numerically with the filter value parsed by
                // Version.of, so a filter value "1.2" equals a Version attribute of 1.2.0.
                if (isVersionOperand(configValue)) {
                    return ((Version)configValue).compareTo(Version.of(fieldValue)) == 0;
                }
                // Otherwise plain equals, so boxed types must agree: Integer 5 does not equal Long
                // 5.
                return fieldValue.equals(configValue);
            }
        },
        nq {
            @Override
            public boolean matches(Object fieldValue, Object configValue) {
                // Exact negation of eq, including its case-insensitive string and Version rules.
                return !eq.matches(fieldValue, configValue);
            }
        },
        gt {
            @Override
            public boolean matches(Object fieldValue, Object configValue) {
                if (areBothNumbers(fieldValue, configValue)) {
                    // Reads as attribute > filter value, compared as doubles; strings and other
                    // non-Version types never match.
                    return ((Number) configValue).doubleValue() > ((Number) fieldValue).doubleValue();
                }
                if (isVersionOperand(configValue)) {
                    return ((Version)configValue).compareTo(Version.of(fieldValue)) > 0;
                }
                return false;
            }
        },
        lt {
            @Override
            public boolean matches(Object fieldValue, Object configValue) {
                if (areBothNumbers(fieldValue, configValue)) {
                    // Reads as attribute < filter value; e.g. filter value 10 and attribute 8
                    // matches.
                    return ((Number) configValue).doubleValue() < ((Number) fieldValue).doubleValue();
                }
                if (isVersionOperand(configValue)) {
                    return ((Version)configValue).compareTo(Version.of(fieldValue)) < 0;
                }
                return false;
            }
        },

        s {
            /**
             * Note: equivalent to calling configValue.startsWith(fieldValue)
             */
            @Override
            public boolean matches(Object fieldValue, Object configValue) {
                // Case-sensitive, unlike eq: filter value "SM-" matches attribute "SM-G991" but
                // not "sm-g991".
                return areBothStrings(fieldValue, configValue) && ((String) configValue).startsWith((String) fieldValue);
            }
        },

        c {
            /**
             * Note: for strings checks configValue.contains(fieldValue), for collections checks fieldValue.contains(configValue).
             */
            @Override
            public boolean matches(Object fieldValue, Object configValue) {

                // handle strings
                if (areBothStrings(fieldValue, configValue)) {
                    return ((String) configValue).contains((String) fieldValue);
                }
                if (fieldValue instanceof Collection && isVersionOperand(configValue)) {
                    // Each element of the filter's collection is converted with Version.of and
                    // membership uses Version.equals, so a list ["1.0"] contains a Version
                    // attribute of 1.0.0.
                    return Version.ofAll((Collection)fieldValue).contains(configValue);
                }

                // handle arrays
                if (fieldValue instanceof Collection) {
                    if (isStringOperand(configValue)) {
                        // A string attribute is looked up case-insensitively among the filter's
                        // elements.
                        return containsIgnoreCase((Collection) fieldValue, (String) configValue);
                    }
                    // Other attribute types rely on the collection's own contains.
                    return ((Collection) fieldValue).contains(configValue);
                }

                // A scalar filter value that is not paired with a string attribute ends up here
                // and never matches.
                return false;
            }
        };
    }

    public interface Comparison {
        boolean matches(Object fieldValue, Object configValue);
    }

    public static boolean containsIgnoreCase(Collection stringsArray, String configValue) {
        // Casts each element to String, so a collection holding other types throws
        // ClassCastException when such an element is reached before a match.
        for (String strValue : (Collection<String>) stringsArray) {
            if (strValue.equalsIgnoreCase(configValue)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNumber(Object value) {
        return value instanceof Number;
    }

    public static boolean isVersionOperand(Object value) { return value instanceof Version;}

    public static boolean areBothNumbers(Object fieldValue, Object configValue) {
        return isNumber(fieldValue) && isNumber(configValue);
    }

    public static boolean areBothStrings(Object lhs, Object rhs) {
        return isStringOperand(lhs) && isStringOperand(rhs);
    }

    public static boolean isStringOperand(Object strValue) {
        return strValue instanceof String;
    }

    public static Object getConfigValue(DeviceInfo configurationNode, String key) {
        if (cache == null) {
            cache = new ConfigCache(configurationNode);
        }

        // Returns null when the attribute map has no such key, and operations then receive null as
        // configValue.
        return cache.getValue(key);
    }

    public static class ConfigCache {
        public final Map<String, Object> values;

        public ConfigCache(DeviceInfo configurationNode) {
            // Stores whatever map getAttributes() returns; no entries are copied here.
            this.values = configurationNode.getAttributes();
        }

        public Object getValue(String key) {
            return values.get(key);
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }
}
