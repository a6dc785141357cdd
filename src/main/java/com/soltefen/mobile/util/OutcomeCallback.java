package com.soltefen.mobile.util;

public interface OutcomeCallback<DATA> {
    void onResult(DATA data, boolean result, Exception e);
}
