/*
 * Drains stored events session by session. It opens the store lazily if none was given, loads each
 * session, hands it to the coordinator, and deletes it only after acceptance, then asks whether to
 * go on. It stops at the first rejection, submit exception, failed delete, or false or throwing
 * shouldContinue, leaving the remaining sessions stored. Anything thrown past those checks reaches
 * onFailure through run.
 */
package com.soltefen.mobile.crawl;

import android.content.Context;

import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collection;

/**
 * A {@link Runnable} that fetches stored events and provides storage clean up
 */
public class CrawlTask implements Runnable {

    public static final Logger logger = LogFactory.getLogger(CrawlTask.class);


    public final CrawlCoordinator<Event> coordinator;
    /**
     * Not final because processStoredEvents creates it on first use when the two-argument
     * constructor was used.
     */
    public EventStore eventStore;
    public final Context context;

    public CrawlTask(CrawlCoordinator<Event> coordinator, Context context) {
        this.coordinator = coordinator;
        this.context = context;
    }

    public CrawlTask(CrawlCoordinator<Event> coordinator, Context context, EventStore eventStore) {
        this(coordinator, context);
        this.eventStore = eventStore;
    }

    /**
     * Only called here after a failed delete, to flush the store before stopping.
     */
    public final void closeStore() {
        if (eventStore != null) {
            eventStore.flush();
        }
    }

    public final void processStoredEvents() {
        if (eventStore == null) {
            logger.log('d', "create database instance");
            // Built once and kept in the field, so later runs reuse the same store.
            eventStore = new ReportStoreFactory(context).createStore();
        }
        if (eventStore.isEmpty()) {
            logger.log('d', "No events stored in the db. aborting.");
            return;
        }
        Iterable<String> sessionIds = eventStore.listSessionIds();
        // A null result and an empty iterator are both treated as nothing to crawl.
        if (sessionIds == null || !sessionIds.iterator().hasNext()) {
            logger.log('d', "No events in database...");
            return;
        }
        logger.log('i', "Detected records in the db, proceeding with fetching database records");
        for (String sessionId : sessionIds) {
            Collection<Event> events = eventStore.loadSession(sessionId);
            if (events == null) {
                logger.log('w', "no events for session %s in db", sessionId);
                continue;
            }
            // An exception from submitChunk leaves this false, so it is handled exactly like a
            // rejection.
            boolean accepted = false;
            try {
                accepted = coordinator.submitChunk(events);
                if (!accepted) {
                    logger.log('w', "coordinator did not accept data chunk number %d", 1);
                }
            } catch (Exception e) {
                logger.log('e', "Coordinator raised exception on datachunck %s", e, events);
            }
            if (!accepted) {
                // the session stays stored for a later crawl
                break;
            }
            // Deleting only after acceptance means a session that fails to delete would be
            // submitted again on a later crawl, so the loop stops here.
            if (!eventStore.deleteSession(sessionId)) {
                logger.log('w', "Failed deleting session %s", sessionId);
                closeStore();
                break;
            }
            // Defaults to false, so an exception from shouldContinue also ends the loop.
            boolean shouldContinue = false;

            try {
                shouldContinue = coordinator.shouldContinue();

            } catch (Exception e) {
                logger.log('e', "coordinator threw exception when asked if crawling should continue, aborting task", e);
            }
            if (!shouldContinue) {
                break;
            }
        }
    }


    @Override
    public void run() {
        try {
            processStoredEvents();

        } catch (Throwable e) {
            logger.log('e', "Crawling task failed", e);
            coordinator.onFailure();
        }
    }
}
