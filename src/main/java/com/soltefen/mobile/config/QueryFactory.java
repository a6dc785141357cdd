package com.soltefen.mobile.config;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a filter document into a Query tree. QueryParser handles the String and JSONObject forms
 * by converting them to the Map form.
 */
public interface QueryFactory {
    /**
     * Parses the given json document and returns a query object
     *
     * @param json the filter expression to parse
     * @return the parsed query
     */
    Query parse(String json) throws JSONException;

    /**
     * Parses the given filter map and returns a query object
     *
     * @param filters the filter
     * @return the parsed query
     */
    Query parse(Map<String, Object> filters);

    /**
     * Parses the given json document and returns a query object
     *
     * @param filters the filter
     * @return the parsed query
     */
    Query parse(JSONObject filters) throws JSONException;
}
