/*
 * Sends or saves the events still pending when the app terminates. isOpen schedules this object as
 * a Custom task whose run uploads the events. If scheduling throws, isOpen saves the pending
 * events to disk (diskBackup defaults to true), enqueues a termination callback, resolving one by
 * reflection when none was set, and returns false. run chooses by connectivity and the
 * reportAllEventsOnCrash flag between saving all events, uploading all of them, or uploading only
 * the last event and saving the rest, and keepUnsent saves whatever an upload did not accept.
 * pendingEvents is shared state that shrinks when takeLastEventAsList removes its tail, and the
 * store behind persistEvents is created lazily on first use.
 */
package com.soltefen.mobile.agent;

import android.content.Context;

import com.soltefen.mobile.crawl.EventStore;
import com.soltefen.mobile.crawl.ReportStoreFactory;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.EventSender;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.tasks.WorkEnqueuer;
import com.soltefen.mobile.util.NetworkUtils;
import com.soltefen.mobile.util.ReflectionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TerminationEventSender implements Gate, Runnable {
    public static final Logger LOG = LogFactory.getLogger(TerminationEventSender.class);


    public final TaskScheduler scheduler;
    public final ConfigNode config;
    public final EventSender eventSender;
    public final List<Event> pendingEvents;
    /**
     * When false, isConnectionUnavailable reports no connection unless the network type is
     * Unknown, so run saves the events instead of uploading them.
     */
    public boolean uploadAllowed;
    public final Context context;
    /**
     * Supplied by the first constructor or built from the context on the first persistEvents call;
     * the second constructor leaves it null.
     */
    public EventStore eventWriter;
    /**
     * Set through setTerminationCallback or resolved by ReflectionFactory in the failure path of
     * isOpen; if neither yields one it stays null and enqueue is skipped.
     */
    public WorkEnqueuer terminationCallback;

    public TerminationEventSender(TaskScheduler taskScheduler, ConfigNode config, EventSender eventSender,
                                  EventStore writer, List<Event> pendingEvents, boolean uploadAllowed, Context context) {

        // Delegates to the other constructor and then sets the writer, so a store passed in here
        // skips the lazy creation in persistEvents.
        this(taskScheduler, config, eventSender, pendingEvents, uploadAllowed, context);
        this.eventWriter = writer;
    }

    public TerminationEventSender(TaskScheduler taskScheduler, ConfigNode config, EventSender eventSender,
                                  List<Event> pendingEvents, boolean uploadAllowed, Context context) {
        this.scheduler = taskScheduler;
        this.config = config;
        this.eventSender = eventSender;
        this.pendingEvents = pendingEvents;
        this.uploadAllowed = uploadAllowed;
        this.context = context;
    }

    /**
     * Returns the count reported by the store's save for the given batch.
     */
    public final int persistEvents(Collection<Event> batch) {
        if(eventWriter == null) {
            eventWriter = new ReportStoreFactory(context).createStore();
        }
        return eventWriter.save(batch);
    }

    public void setTerminationCallback(WorkEnqueuer terminationCallback) {
        this.terminationCallback = terminationCallback;
    }

    @Override
    public boolean isOpen() {
        try {
            // a task of the kind still running (not cancelled) sends the flow to the flush worker below
            scheduler.scheduleTask(this, TaskScheduler.TaskType.Custom, false, 0L, true, TimeUnit.MILLISECONDS, 3L);
            // true means the upload now runs on the scheduler; false means the fallback below has
            // already handled the events.
            return true;
        } catch (TaskSchedulingException e) {
            LOG.log('e', "Could not schedule application termination flow due to exception", e);
            if (config.getOrDefault("diskBackup", true)) {
                // the flush worker sends them from the database
                int savedEvents = persistEvents(pendingEvents);
                LOG.log('i', "%d events were written to the database for the flush worker", savedEvents);
            }
            if(terminationCallback == null) {
                terminationCallback = ReflectionFactory.createHandler(context);
            }
            if(terminationCallback != null){
                terminationCallback.enqueue();
            }
            return false;
        }
    }

    @Override
    public void run() {
        if (isConnectionUnavailable()) {
            LOG.log('w', "connection is unavailable, can't send events... ");
            if (config.getOrDefault("diskBackup", true)) {
                LOG.log('d', "saving events to disk (including crash event");
                int savedEvents = persistEvents(pendingEvents);
                LOG.log('i', "%d events were written to the database as part of the app termination flow", savedEvents);
            }

        } else if (config.subConfig("crashRecording").getOrDefault("reportAllEventsOnCrash", false)) {  // Send all events
            LOG.log('d', "sending all events before terminating application");
            // Handler 0 receives the whole list; on a rejected result keepUnsent saves the tail
            // starting at the reported count.
            keepUnsent(pendingEvents, eventSender.getBaseHandler(0).submitEvents(pendingEvents));

        } else {  // Send only crash event
            LOG.log('d', "sending crash event only...");
            // Removes the last event from pendingEvents, so the disk save below no longer includes
            // it; pendingEvents must be non-empty here.
            List<Event> crashEvent = takeLastEventAsList();
            keepUnsent(crashEvent, eventSender.getBaseHandler(0).submitEvents(crashEvent));

            // Skipped when the last event was the only one, since the list is then empty.
            if (pendingEvents.size() > 0 && config.getOrDefault("diskBackup", true)) {
                LOG.log('d', "saving remaining of the events to disk");
                int savedEvents = persistEvents(pendingEvents);
                LOG.log('i', "%d events were written to the database as part of the app termination flow", savedEvents);
            }
        }
    }

    /** Writes the events the upload didn't take (from the first it failed on) to the database. */
    public final void keepUnsent(List<Event> events, DispatchResult result) {
        if (!result.isAccepted() && config.getOrDefault("diskBackup", true)) {
            // The start index is clamped to the list size: with 10 events and a count of 4, events
            // 4 to 9 (six events) are saved, while a count of 12 gives an empty sublist.
            int savedEvents = persistEvents(events.subList(Math.min(result.getEventCount(), events.size()), events.size()));
            LOG.log('i', "upload failed: %d events were written to the database as part of the app termination flow", savedEvents);
        }
    }

    /**
     * Mutates pendingEvents and returns its former last element wrapped in a new one-element list.
     */
    public final List<Event> takeLastEventAsList() {
        Event lastEvent = pendingEvents.remove(pendingEvents.size() - 1);
        ArrayList<Event> singleEventList = new ArrayList<>();
        singleEventList.add(lastEvent);
        return singleEventList;
    }

    public final boolean isConnectionUnavailable() {
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType(context);
        // Unknown is treated as connected even when uploadAllowed is false.
        if (NetworkUtils.NetworkType.Unknown == networkType) {
            LOG.log('w', "Can't evaluate connection state due to lack of permissions, assuming connection is up.");
            return false;
        }
        // For any other type the result is true when uploads are disallowed or the type is
        // NotConnected.
        return !uploadAllowed || networkType.equals(NetworkUtils.NetworkType.NotConnected);
    }
}
