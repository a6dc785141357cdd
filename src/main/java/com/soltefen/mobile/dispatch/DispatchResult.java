/*
 * Holds the outcome of a dispatch: whether it was accepted, how many events went out, their size
 * and duration, an optional message, and an ended flag that end() sets and nothing resets. SUCCESS
 * and FAILURE are shared instances with zero counts.
 */
package com.soltefen.mobile.dispatch;

public class DispatchResult {

    public static final DispatchResult SUCCESS = new DispatchResult(true);
    public static final DispatchResult FAILURE = new DispatchResult(false);

    public int eventCount = 0;
    public int size;
    public int duration;
    public boolean ended = false;
    public final boolean accepted;
    public String message;

    public DispatchResult(boolean accepted) {
        this.accepted = accepted;
    }

    public DispatchResult(boolean accepted,int eventCount) {
        this(accepted);
        this.eventCount = eventCount;
    }

    public DispatchResult(boolean accepted, int eventCount, int size, int duration) {
        this(accepted,eventCount);
        this.size = size;
        this.duration = duration;
    }


     /**
      * This constructor does not chain to the others, so count, size and duration stay zero.
      */
     public DispatchResult(boolean accepted, String message) {
        this.accepted = accepted;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getEventCount() {
        return eventCount;
    }

    public int getDuration() {
        return duration;
    }

    public int getSize() {
        return size;
    }

    public boolean isEnded() {
        return ended;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void end() {
        this.ended = true;
    }
}
