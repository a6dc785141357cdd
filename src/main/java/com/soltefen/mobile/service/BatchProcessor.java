package com.soltefen.mobile.service;

import com.soltefen.mobile.events.Event;

import java.util.Collection;
import java.util.List;

/**
 * Turns a list of stored events into the events to send.
 */
public interface BatchProcessor {

    Collection<Event> process(List<Event> events);
}
