package com.soltefen.mobile.util;

public interface Stopwatch {
    void start();

    long end();
}
