/*
 * Estimates CPU use on API 26 and later by comparing the calling thread's CPU time with wall-clock
 * time between sample calls, keeping recent percentages in a CircularBuffer of SAMPLE_SIZE
 * entries.
 */
package com.soltefen.mobile.cpu;

import android.os.Debug;

import com.soltefen.mobile.util.CircularBuffer;

import java.util.ArrayList;
import java.util.List;

public class ThreadCpuSampler implements SessionState {

    public static final int SAMPLE_SIZE = 4;
    public final List<Integer> samples = new CircularBuffer<>(SAMPLE_SIZE, Integer.class);

    public long lastCpuNanos;
    public long lastWallMillis;

    /**
     * Sets the baseline, so the first sample covers the time since construction.
     */
    public ThreadCpuSampler() {
        lastCpuNanos = Debug.threadCpuTimeNanos();
        lastWallMillis = System.currentTimeMillis();
    }

    @Override
    public void sample() {
        long cpuNanos = Debug.threadCpuTimeNanos();
        long wallMillis = System.currentTimeMillis();
        double cpuMsDiff = (cpuNanos - lastCpuNanos) / 1000000.0;
        long wallMsDiff = wallMillis - lastWallMillis;
        // For example, 30 ms of CPU over 200 ms of wall time gives 15, with no upper clamp. A zero
        // wall gap gives infinity when CPU time passed, stored as Integer.MAX_VALUE, or NaN when
        // none did, which fails the check and stores -1.
        double cpuPercent = 100 * (cpuMsDiff / wallMsDiff);
        if (cpuPercent >= 0) {
            samples.add((int) cpuPercent);
        } else {
            samples.add(-1);
        }
        lastCpuNanos = cpuNanos;
        lastWallMillis = wallMillis;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public List<Integer> getSamples() {
        // Returns a copy, so changes to the list do not reach the buffer.
        return new ArrayList<>(samples);
    }
}
