/*
 * Declares an iterable queue of EventConfig elements that can be offered to at the back or front,
 * polled, drained in BatchPolicy-limited batches or purged, and that reports size, emptiness,
 * fullness and total weight.
 */
package com.soltefen.mobile.events;

import java.util.List;

/**
 * @param <Element> : queue's element (a subtype of EventConfig)
 */
public interface SendableEventQueue<Element extends EventConfig> extends Iterable<Element> {
    Element poll();
    void drain(BatchPolicy<Element> policy);
    void drainInto(List<Element> elements, BatchPolicy<Element> policy);
    boolean offer(Element element);
    boolean offerAll(Iterable<Element> elements);
    boolean offerAllFirst(List<Element> elements);
    List<Element> drainAll(BatchPolicy<Element> policy);
    void purge(BatchPolicy<Element> policy);
    boolean isFull();
    int getTotalWeight();
    boolean isEmpty();
    int size();
}
