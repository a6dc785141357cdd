package com.soltefen.mobile.screen;

/**
 * Collects screen capture statistics (canvas recycles, capture durations) and holds the CPU time
 * above which a capture is reported as slow. Service id 25.
 */
public class EventCollector {

    public static final long DEFAULT_CPU_TIME_THRESHOLD_MS = 500L;

    public final CaptureStats captureStats = new CaptureStats();
    public volatile long cpuTimeThreshold;

    public EventCollector() {
        this(DEFAULT_CPU_TIME_THRESHOLD_MS);
    }

    public EventCollector(long cpuTimeThreshold) {
        this.cpuTimeThreshold = cpuTimeThreshold;
    }

    public long getCpuTimeThreshold() {
        return cpuTimeThreshold;
    }

    public void setCpuTimeThreshold(long cpuTimeThreshold) {
        this.cpuTimeThreshold = cpuTimeThreshold;
    }

    public CaptureStats getCaptureStats() {
        return captureStats;
    }

    /** Called when the capture canvas and its bitmap are dropped: counts a bitmap recycle. */
    public void reset() {
        captureStats.recordRecycle();
    }

    /** Counters of captures and bitmap recycles. */
    public static class CaptureStats {
        public int captureCount;
        public int recycleCount;
        public long durationSum;

        public synchronized void recordCapture(long durationMs) {
            captureCount++;
            durationSum += durationMs;
        }

        public synchronized void recordRecycle() {
            recycleCount++;
        }

        /** @return recycles per capture (recycles alone when nothing was captured yet) */
        public synchronized float getBitmapRecycleRatio() {
            return captureCount == 0 ? recycleCount : recycleCount * 1f / captureCount;
        }

        /** @return the average capture duration in ms */
        public synchronized long getScreenshotDuration() {
            return captureCount == 0 ? 0L : durationSum / captureCount;
        }
    }
}
