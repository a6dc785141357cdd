/*
 * Combines child queries with a logical operator, evaluating them in order and stopping as soon as
 * the outcome is fixed. QueryParser builds trees of these with FieldFilter leaves, and each child
 * receives the same DeviceInfo and exclude list.
 */
package com.soltefen.mobile.config;

import com.soltefen.mobile.config.FilterUtils.LogicalOperator;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;

import java.util.Collection;
import java.util.Locale;

public class NestedQuery implements Query {

    public static final Logger LOG = LogFactory.getLogger(NestedQuery.class);

    public LogicalOperator operation = null;
    public Collection<Query> queries = null;
    /**
     * Result of the most recently evaluated child, kept on the instance between calls; matches
     * returns it when no child decided early, and it is false before any evaluation.
     */
    public boolean lastResult = false;

    public NestedQuery(LogicalOperator operation, Collection<Query> queries) {
        if (operation == null || queries == null) {
            throw new NullPointerException("filterOperand and queryOperands can't be null");
        }
        this.operation = operation;
        this.queries = queries;
    }

    @Override
    public boolean matches(DeviceInfo deviceInfo, Collection<String> excludeFilters) {

        for (Query query : queries) {
            lastResult = query.matches(deviceInfo, excludeFilters);
            LOG.log('d', "Executed query %s. result %b, number of operans=%d, filterOperand=%s", query, lastResult, queries.size(), operation);
            // and returns false at the first false child and or returns true at the first true
            // child; if none decides, the last child's result is returned, e.g. and over [true,
            // true] gives true and or over [false, false] gives false.
            switch (operation) {
                case and:
                    if (!lastResult) {
                        return false;
                    }
                    break;
                case or:
                    if (lastResult) {
                        return true;
                    }
                    break;
                default:
                    // Reached for xor only after the first child has already been evaluated.
                    throw new UnsupportedOperationException(String.format("Operation %s not supported", operation));
            }
        }
        LOG.log('d', "return %b", lastResult);
        return lastResult;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Nested query with %d operands", queries.size());
    }
}
