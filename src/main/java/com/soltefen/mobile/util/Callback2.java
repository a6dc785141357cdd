package com.soltefen.mobile.util;

public interface Callback2<DATA> {
    void onResult(DATA data, boolean result, Exception e);
}
