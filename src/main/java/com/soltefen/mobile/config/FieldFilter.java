/*
 * Single-field leaf of a query tree: reads one device attribute through FilterUtils.getConfigValue
 * and tests it against the filter's value with an Operation, optionally negated by the not flag.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.config.FilterUtils.Operation;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;

import java.util.Collection;

/**
 * Filtering process:<br />
 * 1. If the filter's field is contained in the exclude list, the filter matches.<br />
 * 2. fetches field value from the given DeviceInfo<br />
 * 3. if !not => return Operator()<br />
 * 4. if not => return !Operator()<br />
 */
public class FieldFilter<T> implements Query {

    public static final Logger LOG = LogFactory.getLogger(FieldFilter.class);

    public Operation operation;
    public String field;
    public T value;
    public boolean not;

    public FieldFilter(String field,
                Operation operation,
                T value, boolean not) {
        this(field, operation, not);
        this.value = value;
    }

    public FieldFilter(String field,
                Operation operation,
                boolean not) {
        this.field = field;
        this.operation = operation;
        this.not = not;
    }

    @Override
    public boolean matches(DeviceInfo current, Collection<String> excludeFilter) {
        boolean ret = false;
        // An excluded field counts as matched before any value is read, and the not flag is not
        // applied to it, so a negated filter on an excluded field is also true.
        if(excludeFilter.contains(field)) {
            LOG.log('d', "filter exclude=%s", field);
            return true;
        }
        Object configValue = FilterUtils.getConfigValue(current, field);
        // The filter's own value is the first argument and the device attribute the second; e.g.
        // gt with value 21 and an attribute of 23 evaluates 23 > 21 and matches.
        ret = operation.matches(value, configValue);
        if (not) {
            ret = !ret;
        }
        return ret;
    }

    @Override
    public String toString() {
        return String.format("[field : %s; value : %s; operation : %s; isNot : %b]", field, value, operation, not);
    }
}
