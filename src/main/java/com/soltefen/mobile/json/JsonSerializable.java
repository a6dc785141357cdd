package com.soltefen.mobile.json;

import org.json.JSONObject;

/** An object that describes itself as JSON. */
public interface JsonSerializable {

    JSONObject toJson();
}
