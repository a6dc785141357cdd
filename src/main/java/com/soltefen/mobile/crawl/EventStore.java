package com.soltefen.mobile.crawl;

import com.soltefen.mobile.events.Event;

import java.util.Collection;
import java.util.List;

/**
 * Provides functionality to add and remove {@link Event}s from a backing store. Event are grouped by session.
 */
public interface EventStore {
    /**
    * Save a collection of {@link Event}
     *
     * @return Number of events actually stored
     */
    int save(Collection<Event> eventsToStore);

    /**
     * Removes events from a database.
     */
    int removeEvents(Collection<Event> eventsToRemove, Collection<Integer> idsToDelete);

    /**
     * Loads events from given session
     * @param sessionId sessionId
     * @param eventidsToLoad ids of the events to load
     */
    public Iterable<Event> loadEvents(String sessionId, List<Integer> eventidsToLoad);

    /**
     * load all data stored in a sesion
      * @param sessionId sessionId
     * @return assembled list of events.
     */
    public Collection<Event> loadSession(String sessionId);

    /**
     * @param sessionId sessionId
     * @param itemsCount number of items to load
     * @return events of the given session
     */
    public Collection<Event> loadSessionChunk(String sessionId, int itemsCount);

    /** Cleans and free resources allocated if any */
    boolean flush();

    /**
     * CrawlTask does not call this; it only reads, deletes and checks emptiness.
     */
    boolean append(Iterable<Event> eventsToStore);

    /**
     * CrawlTask treats a null result the same as no sessions.
     */
    Iterable<String> listSessionIds();

    /**
     * CrawlTask stops the whole crawl when this returns false.
     */
    boolean deleteSession(String sessionId);

    Iterable<Event> loadAllEvents();

    /**
     * Checked before listSessionIds; true ends a crawl immediately.
     */
    boolean isEmpty();
}
