/*
 * Builds a crash report as a JSON object, all of it in the constructor. type, detail, stackTrace,
 * thread name, crashDuration and isFatalException are always written. otherThreads is added only
 * for a non-empty collection, and the anr object only for a positive sequence counter.
 * putIfPresent can add string fields later, and toJson and toString both use that same object.
 */
package com.soltefen.mobile.payload;

import android.text.TextUtils;

import com.soltefen.mobile.json.JsonSerializable;
import com.soltefen.mobile.masking.CrashProcessor;
import com.soltefen.mobile.util.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashEvent implements JsonSerializable {

    public static final String KEY_TYPE = "type";
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_STACK_TRACE = "stackTrace";
    public static final String KEY_NAME = "name";
    public static final String KEY_STATE = "state";
    public static final String KEY_OTHER_THREADS = "otherThreads";
    public static final String KEY_CRASH_DURATION = "crashDuration";
    public static final String KEY_IS_FATAL = "isFatalException";

    public static final String KEY_ANR = "anr";
    public static final String KEY_SEQUENCE_COUNTER = "sequenceCounter";

    public final JSONObject json;

    public CrashEvent(String type, String detail, String stackTrace, String threadName, Collection<CrashProcessor.ThreadSnapshot> otherThreads, long crashDuration, int ansSequenceCounter, final boolean isFatal) {
        json = new JSONObject();
        JsonUtils.putValueSafe(json, KEY_TYPE, type);
        JsonUtils.putValueSafe(json, KEY_DETAIL, detail);
        JsonUtils.putValueSafe(json, KEY_STACK_TRACE, stackTrace);
        JsonUtils.putValueSafe(json, KEY_NAME, threadName);
        JsonUtils.putValueSafe(json, KEY_CRASH_DURATION, crashDuration);
        JsonUtils.putValueSafe(json, KEY_IS_FATAL, isFatal);
        // A null or empty thread collection leaves the otherThreads key out entirely instead of
        // writing an empty array.
        if (otherThreads != null && !otherThreads.isEmpty()) {
            JsonUtils.putValueSafe(json, KEY_OTHER_THREADS, new JSONArray(threadsToJson(otherThreads)));
        }
        // A counter of zero or less means no ANR data, so the anr key is left out. A value of 3,
        // for example, is written as anr: {sequenceCounter: 3}.
        if (ansSequenceCounter > 0) {
            final JSONObject anr = new JSONObject();
            JsonUtils.putValueSafe(anr, KEY_SEQUENCE_COUNTER, ansSequenceCounter);
            JsonUtils.putValueSafe(json, KEY_ANR, anr);
        }
    }

    /**
     * Each snapshot becomes an object with name, state and stackTrace, kept in the collection's
     * iteration order.
     */
    public final List<JSONObject> threadsToJson(Collection<CrashProcessor.ThreadSnapshot> threads) {
        List<JSONObject> json = new ArrayList<>();
        for (CrashProcessor.ThreadSnapshot entry : threads) {
            JSONObject jo = new JSONObject();
            JsonUtils.putValueSafe(jo, KEY_NAME, entry.getName());
            JsonUtils.putValueSafe(jo, KEY_STATE, entry.getState());
            JsonUtils.putValueSafe(jo, KEY_STACK_TRACE, entry.getStackTrace());
            json.add(jo);
        }
        return json;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    /**
     * Both key and value must be non-empty. Otherwise nothing is written and any existing value
     * stays.
     */
    public void putIfPresent(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            JsonUtils.putValueSafe(json, key, value);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
