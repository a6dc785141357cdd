package com.soltefen.mobile.screen;

public class Stopwatch {
    /**
     * Start offset in ms
     */
    public long startOffset;

    /**
     * Elapsed time in ms
     */
    public long elapsedMs;

    /**
     * true if running
     */
    public volatile boolean running;

    /**
     * Creates a new instance. Not started.
     */
    public Stopwatch() {
        startOffset = 0;
        elapsedMs = 0;
        running = false;
    }

    /**
     * Get the measured elapsedMs in ms
     */
    public long getElapsedMs() {
        return elapsedMs;
    }

    public boolean isRunning(){
        return running;
    }

    public void stop(){
        if (running) {
            running = false;
            // Between start and stop, getElapsedMs still returns the last stopped value.
            elapsedMs = System.currentTimeMillis() - startOffset;
        }
    }

    public void start() {
        running = true;
        // Resumes from the stored time. With 300 ms elapsed, a start at 1000 sets startOffset to
        // 700, so a stop at 1200 gives 500.
        startOffset = System.currentTimeMillis() - elapsedMs;
    }
}
