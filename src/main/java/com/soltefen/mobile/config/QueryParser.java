/*
 * Turns a filter description, given as JSON text, a JSONObject or a map, into a Query tree. Every
 * form is reduced to a map whose "filter" entry holds a logicalOperator and an operands list, and
 * that becomes the root NestedQuery. buildQueries then walks the operands recursively, turning
 * entries with their own logicalOperator into nested NestedQuery nodes and all other entries into
 * FieldFilter leaves. Malformed leaves are rejected with IllegalArgumentException while parsing,
 * not when the query runs.
 */
package com.soltefen.mobile.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.soltefen.mobile.config.FilterUtils.LogicalOperator;
import com.soltefen.mobile.config.FilterUtils.Operation;
import com.soltefen.mobile.util.EnumUtils;
import com.soltefen.mobile.util.JsonUtils;

public class QueryParser implements QueryFactory {

    // filter keys
    public static final String FILTER_KEY = "filter";
    public static final String VALUE_KEY = "value";
    public static final String VALUES_KEY = "values";
    public static final String LOGICAL_OPERATOR_KEY = "logicalOperator";
    public static final String OPERANDS_KEY = "operands";

    @Override
    public Query parse(String json) throws JSONException {
        return parse(new JSONObject(json));
    }

    @Override
    public Query parse(Map<String, Object> filtersRoot) {
        // The root must contain a "filter" map; without it the next call fails on a null map.
        Map<String, Object> filters = (Map<String, Object>) filtersRoot.get(FILTER_KEY);
        LogicalOperator operand = getLogicalOperator(filters);
        List<Object> operands = getOperands(filters);
        Collection<Query> queries = buildQueries(operands);
        // If the operator name resolves to null, the NestedQuery constructor throws
        // NullPointerException.
        return new NestedQuery(operand, queries);
    }

    @Override
    public Query parse(JSONObject json) throws JSONException {
        return parse(JsonUtils.toMap(json));
    }

    /**
     * Builds the queries for the given operands; operands carrying a logical operator become nested queries.
     */
    public final Collection<Query> buildQueries(List<Object> operands) {
        List<Query> filters = new ArrayList<>();
        // Every operand is expected to be a map; a non-map element fails with ClassCastException
        // during iteration.
        for (Map<String, Object> filter : (List<Map>)(List) operands) {
            // Example: {logicalOperator: "or", operands: [...]} becomes a nested query, while
            // {field: "model", operation: "eq", value: "x"} becomes a FieldFilter.
            if (hasLogicalOperator(filter)) {
                LogicalOperator operand = getLogicalOperator(filter);
                List<Object> nestedOperands = getOperands(filter);
                Collection<Query> nestedQueries = buildQueries(nestedOperands);
                NestedQuery nestedQuery = new NestedQuery(operand, nestedQueries);
                filters.add(nestedQuery);
            } else {
                FieldFilter f = createFieldFilter(filter);
                filters.add(f);
            }
        }
        return filters;
    }

    public final FieldFilter createFieldFilter(Map<String, Object> filter) {
        Operation operation = null;
        boolean isNot = false;
        String filterOperationStr = (String) filter.get("operation");
        // TextUtils.isEmpty covers both a missing and an empty operation string.
        if (TextUtils.isEmpty(filterOperationStr)) {
            throw new IllegalArgumentException("Expecting operation value");
        }

        // handle op == !contains
        if (isNegated(filterOperationStr)) {
            // A leading "!" negates the operation named after it, e.g. "!c" yields operation c
            // with the not flag set.
            operation = EnumUtils.valueOfIgnoreCase(Operation.class, filterOperationStr.split("!")[1]);
            isNot = true;
        } else {
            operation = EnumUtils.valueOfIgnoreCase(Operation.class, filterOperationStr);
        }

        // Guards against an unrecognised operation name resolving to null.
        if (operation == null) {
            throw new IllegalArgumentException(String.format("invalid operation, filter operation %s not recognized", filterOperationStr));
        }

        String field = (String) filter.get("field");
        if (field == null) {
            throw new IllegalArgumentException("Expecting filter value");
        }

        // "values" wins when both keys are present, and a key present with a null value still
        // builds a filter whose value is null.
        if(filter.containsKey(VALUES_KEY)) {
            return new FieldFilter(field, operation, filter.get(VALUES_KEY), isNot);
        }

        if(filter.containsKey(VALUE_KEY)) {
            return new FieldFilter(field, operation, filter.get(VALUE_KEY), isNot);
        }

        // A leaf with neither "value" nor "values" is rejected.
        throw new IllegalArgumentException("expecting operand to have either " + VALUE_KEY + " or " + VALUES_KEY + " fields");
    }

    public final boolean isNegated(String filterOperationStr) {
        return filterOperationStr.startsWith("!");
    }

    public final List<Object> getOperands(Map<String, Object> filters) {
        return (List<Object>) filters.get(OPERANDS_KEY);
    }

    public final LogicalOperator getLogicalOperator(Map<String, Object> filters) {
        return EnumUtils.valueOfIgnoreCase(LogicalOperator.class, (String) filters.get(LOGICAL_OPERATOR_KEY));
    }

    public final boolean hasLogicalOperator(Map<String, Object> filters) {
        // Only the key's presence matters, so a logicalOperator mapped to null still routes the
        // entry to the nested branch.
        return filters.containsKey(LOGICAL_OPERATOR_KEY);
    }
}
