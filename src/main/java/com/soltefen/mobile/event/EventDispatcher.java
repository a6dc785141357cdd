package com.soltefen.mobile.event;

import android.util.Pair;

import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.agent.Gate;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.EmptyConfig;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.config.RecordingPolicy;
import com.soltefen.mobile.dispatch.BaseEventRequest;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.events.BatchPolicy;
import com.soltefen.mobile.events.BatchSizePolicy;
import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventQueue;
import com.soltefen.mobile.events.SendableEventQueue;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.screen.EventCollector;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.service.RequestProcessor;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.tasks.UiExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The base of the event stores (EventBatchStore, DomEventCoordinator): processed records wait in the
 * session queue (native and web events synchronised), are built into sendable events when the dispatch
 * task asks for a batch, queued in the event queue and handed over in batches within the size policy.
 * A batch that failed is queued again; with disk backup on, events that can't be uploaded now are
 * persisted and loaded back later. Registers itself as a configuration listener.
 *
 * @param <E> the sendable event type
 */
public abstract class EventDispatcher<E extends EventConfig> implements FeatureSource {

    public static final Logger LOG = LogFactory.getLogger(EventDispatcher.class);
    /** Stored events loaded back into one batch. */
    public static final int STORED_CHUNK_SIZE = 20;

    public final ConfigManager configManager;
    public final SendableEventQueue<E> eventQueue;
    public final RecordingPolicy recordingPolicy;
    public final EventQueue sessionQueue;
    public final RequestProcessor requestProcessor;
    public final TaskScheduler scheduler;
    public final Configs.AppInfo appInfo;
    public final EventCollector eventCollector;
    public final Gate bootstrapGate;

    /** Gives the session id and the agent description; set by the owner (service 22). */
    public volatile AgentInfoProvider agentInfoProvider;
    /** When set, disk writes asked for on the main thread are moved to the scheduler. */
    public UiExecutor.ThreadChecker threadChecker;
    public volatile boolean diskBackupEnabled;
    public volatile BatchPolicy<E> batchPolicy = BatchSizePolicy.fromConfig(EmptyConfig.INSTANCE);
    /** The batch handed to the dispatch task and not completed yet. */
    public List<E> inFlight = new ArrayList<>();

    public EventDispatcher(ConfigManager configManager, SendableEventQueue<E> eventQueue, RecordingPolicy recordingPolicy,
                           EventQueue sessionQueue, RequestProcessor requestProcessor, TaskScheduler scheduler,
                           Configs.AppInfo appInfo, EventCollector eventCollector, Gate bootstrapGate) {
        this.configManager = configManager;
        this.eventQueue = eventQueue;
        this.recordingPolicy = recordingPolicy;
        this.sessionQueue = sessionQueue;
        this.requestProcessor = requestProcessor;
        this.scheduler = scheduler;
        this.appInfo = appInfo;
        this.eventCollector = eventCollector;
        this.bootstrapGate = bootstrapGate;
        if (configManager != null) {
            diskBackupEnabled = configManager.getConfiguration().getOrDefault(ConfigManager.DISK_BACKUP_KEY, true);
            configManager.addListener(this);
        }
    }

    // ---- what the stores provide

    /** Writes the events to disk; @return how many were written, -1 when there is no disk store. */
    public abstract int persistEvents(Collection<E> events);

    /** @return up to count stored events of the session, null when there is no disk store */
    public abstract Collection<E> loadEvents(String sessionId, int count);

    /** @return the events of a batch that are sent */
    public abstract Collection<E> processEvents(List<E> events);

    /** Builds the record into an event, adds it to the events and sends them at once (gate). */
    public abstract void addEvent(List<E> events, EventInfo eventInfo, boolean applicationIsActive);

    public abstract E buildEvent(EventInfo eventInfo);

    /** Stores the batch for an upload by ids; @return the session id and the event ids. */
    public abstract Pair<String, List<Integer>> syncBatch(List<E> events);

    /** @return whether batches are uploaded by ids (syncBatch) */
    public abstract boolean isBatchModeEnabled();

    /** Forgets the ids of the batch last synced. */
    public abstract void clearEventIds();

    /** @return whether stored events are loaded back into batches */
    public boolean isReportingEnabled() {
        return false;
    }

    public String getAccountId() {
        return null;
    }

    /** @return the name of the disk store, null when there is none */
    public String getStoreName() {
        return null;
    }

    // ---- configuration

    public void applyConfiguration(ConfigNode config) {
        diskBackupEnabled = config.getOrDefault(ConfigManager.DISK_BACKUP_KEY, true);
        batchPolicy = BatchSizePolicy.fromConfig(config);
    }

    @Override
    public void load(ConfigNode node) {
        applyConfiguration(node);
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    // ---- records in

    /** Queues a processed record; it is built and sent with the next batch. */
    public void dispatch(EventInfo eventInfo) {
        if (!recordingPolicy.canRecord()) {
            LOG.log('d', "Recording policy forbids recording now, event %s dropped", eventInfo.getActionType());
            return;
        }
        sessionQueue.enqueue(eventInfo);
    }

    /** Builds every waiting record and this one and sends them at once (e.g. on a crash). */
    public void dispatchNow(EventInfo eventInfo) {
        List<EventInfo> records = new ArrayList<>();
        sessionQueue.onHardReset(records);
        buildAll(records);
        List<E> events = new ArrayList<>();
        for (E event = eventQueue.poll(); event != null; event = eventQueue.poll()) {
            events.add(event);
        }
        LOG.log('d', "Sending %d events with event %s now", events.size(), eventInfo.getActionType());
        addEvent(events, eventInfo, recordingPolicy.canUpload());
    }

    public final void buildAll(List<EventInfo> records) {
        for (EventInfo record : records) {
            try {
                E event = buildEvent(record);
                if (event != null && !eventQueue.offer(event)) {
                    LOG.log('w', "Event queue refused event %s", record.getActionType());
                }
            } catch (Exception e) {
                LOG.log('e', "Failed building event %s", e, record.getActionType());
            }
        }
    }

    /** Builds the records waiting in the session queue into the event queue. */
    public final void buildPending() {
        List<EventInfo> records = new ArrayList<>();
        sessionQueue.drainTo(records);
        buildAll(records);
    }

    // ---- batches out (EventDispatchTask)

    /** @return the next batch to send, empty when there is none or uploading isn't permitted now */
    public List<E> getEventsToDispatch() {
        buildPending();
        if (!recordingPolicy.canUpload() || eventQueue.isFull()) {
            if (diskBackupEnabled) {
                List<E> events = new ArrayList<>();
                for (E event = eventQueue.poll(); event != null; event = eventQueue.poll()) {
                    events.add(event);
                }
                storeEvents(events);
            }
            if (!recordingPolicy.canUpload()) {
                return Collections.emptyList();
            }
        }
        List<E> batch = new ArrayList<>();
        eventQueue.drainInto(batch, batchPolicy);
        if (batch.isEmpty() && isReportingEnabled()) {
            Collection<E> stored = loadEvents(getSessionId(), STORED_CHUNK_SIZE);
            if (stored != null) {
                batch.addAll(stored);
            }
        }
        Collection<E> sendable = batch.isEmpty() ? batch : processEvents(batch);
        synchronized (this) {
            inFlight = sendable == null ? new ArrayList<E>() : new ArrayList<>(sendable);
            return inFlight;
        }
    }

    /** @return the session id and event ids of the next batch to upload by ids */
    public Pair<String, List<Integer>> getKeyedEventsToDispatch() {
        if (!isBatchModeEnabled()) {
            LOG.log('w', "Upload by ids asked from %s, which has no batch mode", getClass().getSimpleName());
            return null;
        }
        buildPending();
        if (!recordingPolicy.canUpload()) {
            return Pair.create(null, Collections.<Integer>emptyList());
        }
        return getPendingBatch();
    }

    /** Syncs the next batch of the queue; stores keep a batch not acknowledged yet. */
    public Pair<String, List<Integer>> getPendingBatch() throws IllegalStateException {
        List<E> batch = new ArrayList<>();
        eventQueue.drainInto(batch, batchPolicy);
        return syncBatch(batch);
    }

    /** The service's answer to the last batch: the events it did not complete are queued again. */
    public void onDispatchCompleted(boolean result, int completedEvents, int speedHint) {
        LOG.log('d', "Dispatch completed: result %b, %d events, %d bytes/s", result, completedEvents, speedHint);
        List<E> pending;
        synchronized (this) {
            int done = result ? inFlight.size() : Math.max(0, Math.min(completedEvents, inFlight.size()));
            pending = new ArrayList<>(inFlight.subList(done, inFlight.size()));
            inFlight = new ArrayList<>();
        }
        if (result) {
            clearEventIds();
        }
        if (!pending.isEmpty() && !eventQueue.offerAllFirst(pending)) {
            LOG.log('w', "Could not queue again %d events of a failed batch", pending.size());
            if (diskBackupEnabled) {
                storeEvents(pending);
            }
        }
    }

    /**
     * Sends every waiting event now through the sender (Glassbox.flushEventsSync), batch by batch; when uploading
     * isn't permitted or fails, the rest is stored (disk backup) or queued again.
     *
     * @return whether every event went out
     */
    public boolean flush(BaseEventRequest<E> sender) {
        buildPending();
        while (!eventQueue.isEmpty()) {
            List<E> batch = new ArrayList<>();
            eventQueue.drainInto(batch, batchPolicy);
            if (!recordingPolicy.canUpload()) {
                keep(batch);
                return false;
            }
            List<E> sendable = new ArrayList<>(processEvents(batch));
            DispatchResult result = sender.submitEvents(sendable);
            LOG.log('d', "Flushed %d of %d events", result.getEventCount(), sendable.size());
            if (!result.isAccepted()) {
                keep(new ArrayList<>(sendable.subList(Math.min(result.getEventCount(), sendable.size()), sendable.size())));
                return false;
            }
        }
        return true;
    }

    /** Keeps events that didn't go out: stored with disk backup, else queued again. */
    public final void keep(List<E> events) {
        if (diskBackupEnabled) {
            storeEvents(events);
        } else {
            eventQueue.offerAllFirst(events);
        }
    }

    // ---- disk backup and crawling (CrawlCoordinator of the stores)

    /** Persists the events (off the main thread); the ones not written go back to the queue. */
    public final void storeEvents(final List<E> events) {
        if (events.isEmpty()) {
            return;
        }
        if (threadChecker != null && threadChecker.isMainThread()) {
            try {
                scheduler.scheduleTask(new Runnable() {
                    @Override
                    public void run() {
                        storeEvents(events);
                    }
                }, TaskScheduler.TaskType.Custom, false, 0L);
                return;
            } catch (TaskSchedulingException e) {
                LOG.log('e', "Could not schedule persisting %d events", e, events.size());
            }
        }
        int written = persistEvents(events);
        LOG.log('d', "%d of %d events persisted to %s", written, events.size(), getStoreName());
        if (written < events.size()) {
            eventQueue.offerAllFirst(new ArrayList<>(events.subList(Math.max(written, 0), events.size())));
        }
    }

    /** Queues stored events read back from disk. */
    public boolean persistChunk(Iterable<E> events) {
        return eventQueue.offerAll(events);
    }

    /** @return whether crawling stored sessions may go on */
    public boolean shouldContinue() {
        return !eventQueue.isFull() && recordingPolicy.canUpload();
    }

    /** Drops the records not built yet. */
    public void clearEvents() {
        List<EventInfo> dropped = new ArrayList<>();
        sessionQueue.onHardReset(dropped);
        LOG.log('d', "Dropped %d records not built yet", dropped.size());
    }

    /** @return the built events waiting in the queue */
    public Iterable<E> getEvents() {
        return eventQueue;
    }

    public final String getSessionId() {
        AgentInfoProvider provider = agentInfoProvider;
        return provider != null ? provider.getSessionId() : appInfo.getSessionId();
    }
}
