package com.soltefen.mobile.events;

import java.util.List;

/**
 * Collects events and stores them until they are drained.
 */
public interface EventQueue {

    void enqueue(EventInfo event);

    void drainTo(List<EventInfo> list);

    /**
     * Hands pending events to the list, then discards any that remain.
     */
    void onHardReset(List<EventInfo> list);

    boolean isDrainingNative();

    int getWeight();

    int getUnsyncedCount();
}
