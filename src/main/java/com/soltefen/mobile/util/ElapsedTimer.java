package com.soltefen.mobile.util;

public class ElapsedTimer implements Stopwatch {
    public long startTime = -1;

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
    }

    @Override
    public long end() {
        if (startTime == -1) {
            return startTime;
        } else {
            long result = System.currentTimeMillis() - this.startTime;
            this.startTime = -1;
            return result;
        }
    }
}
