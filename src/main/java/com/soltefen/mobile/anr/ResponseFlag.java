package com.soltefen.mobile.anr;

/**
 * A flag posted to the main thread during the ANR checks; it is raised once the main thread runs it
 */
public class ResponseFlag implements Runnable {

    /**
     * Volatile flag modified between different threads
     */
    public volatile boolean responded;

    /**
     * Sets whether the main thread responded
     * @param responded {@code true} if the main thread responded, otherwise {@code false}
     */
    public void setResponded(boolean responded)
    {
        // Called from the watchdog side to reset the flag before each posting.
        this.responded = responded;
    }

    /**
     * Did it respond
     * @return {@code true} if did, otherwise {@code false}
     */
    public boolean getResponded()
    {
        return this.responded;
    }

    @Override
    public void run()
    {
        // This runs on the main thread. The field is volatile so that the watchdog thread sees the
        // write.
        this.responded = true;
    }
}
