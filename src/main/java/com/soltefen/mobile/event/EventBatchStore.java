/*
 * Builds events from EventInfo, encrypting text marked for it and attaching the latest
 * configuration to one event. It also moves events between the dispatcher's queue and an
 * EventStore on disk. Applying a configuration resets state: it rebuilds the disabled metrics, may
 * drop captured events, schedules a crawl task with this object as coordinator and replaces the
 * store. Persisting and checked loading share the hasMore flag, so a checked load returns nothing
 * until a save or a full chunk shows that rows remain. flush sends queued events first, then each
 * stored session in turn, and stops at the first rejected submission. syncBatch removes a batch
 * from the store and keeps its ids in eventIds, which getPendingBatch reports until they are
 * cleared.
 */
package com.soltefen.mobile.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.soltefen.mobile.agent.Feature;
import com.soltefen.mobile.agent.Gate;
import com.soltefen.mobile.agent.GateProvider;
import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureCapabilities;
import com.soltefen.mobile.config.PayloadEncryptor;
import com.soltefen.mobile.config.RecordingPolicy;
import com.soltefen.mobile.content.TextContent;
import com.soltefen.mobile.crawl.EncryptionHandler;
import com.soltefen.mobile.crawl.CrawlCoordinator;
import com.soltefen.mobile.crawl.CrawlTask;
import com.soltefen.mobile.crawl.EventStore;
import com.soltefen.mobile.crawl.ReportStoreFactory;
import com.soltefen.mobile.dispatch.BaseEventRequest;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.errors.GlassboxUnsupportedException;
import com.soltefen.mobile.errors.TaskSchedulingException;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.events.EventImpl;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventQueue;
import com.soltefen.mobile.events.SendableEventQueue;
import com.soltefen.mobile.events.TextInfo;
import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.payload.EventPayload;
import com.soltefen.mobile.screen.EventCollector;
import com.soltefen.mobile.service.BatchProcessor;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.service.RequestProcessor;
import com.soltefen.mobile.tasks.TaskScheduler;
import com.soltefen.mobile.tasks.UiExecutor;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.util.OrientationUtils;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * A Store implementation for a batch reporting mechanism.
 */
public final class EventBatchStore extends EventDispatcher<Event> implements CrawlCoordinator<Event>,
        LifecycleListeners.SnapshotListener {

    /**
     * The %s receives Base64 text without line breaks, so an encoded value X becomes "__ENC_X_".
     */
    public static final String ENCRYPTED_VALUE_FORMAT = "__ENC_%s_";
    /**
     * Returned by syncBatch for an empty batch; its id list is immutable and is never filled.
     */
    public static final Pair<String, List<Integer>> EMPTY_BATCH = Pair.create("NOOP", Collections.<Integer>emptyList());

    /**
     * Rebuilt by every applyConfiguration and passed to the payload builder; holds "cpu" when
     * monitorMetrics.cpu is false.
     */
    public final Collection<String> disabledMetrics = new HashSet<>();
    /**
     * Filled by database.removeEvents in syncBatch and handed out as the live list in the returned
     * pair, so it changes on the next syncBatch or clearEventIds.
     */
    public final List<Integer> eventIds = new ArrayList<>();
    /**
     * Events of these categories carry the pending configuration only when they are userEvents
     * whose action is not PageUnload; see buildConfigurationExtras.
     */
    public final Set<EventType> alwaysIncludedTypes = new HashSet<>(Arrays.asList(EventType.debug,
            EventType.rawCapture, EventType.userEvent));
    public final GateProvider batcher;
    public final Context appContext;
    public final FeatureCapabilities settings;
    public final ServiceLocator services;

    public String deviceId;
    public String accountId;
    public String lastSessionId = null;
    public EventStore database;
    // used to capture if the last batch had more data to be read from the db.
    public boolean hasMore;
    public Map<String, Object> configuration;
    public boolean batchReportingEnabled = false;
    public int configurationSource = -1;
    public BatchProcessor batchProcessor;

    public EventBatchStore(Context context,
                           ConfigManager cfgManager,
                           SendableEventQueue<Event> eventQ,
                           RecordingPolicy recordingPolicy,
                           EventQueue sessionQueue,
                           UiExecutor.ThreadChecker threadChecker, GateProvider batcher,
                           TaskScheduler scheduler, RequestProcessor processor,
                           Configs.AppInfo appInfo,
                           EventStore database,
                           FeatureCapabilities settings,
                           EventCollector colletor,
                           Gate gate,
                           ServiceLocator services,
                           boolean isReportingEnabled, BatchProcessor batchProcessor) {
        // Besides the shorter constructor's work, sets the thread checker, an initial store and
        // the reporting flag. The shorter constructor leaves database null until
        // applyConfiguration, a case flush handles.
        this(context, cfgManager, eventQ, recordingPolicy, sessionQueue, batcher, scheduler, appInfo,
                settings, colletor, gate, processor, services, batchProcessor);
        this.threadChecker = threadChecker;
        this.database = database;
        this.batchReportingEnabled = isReportingEnabled;
    }

    public EventBatchStore(Context context,
                           ConfigManager cfgManager,
                           SendableEventQueue<Event> eventQ,
                           RecordingPolicy recordingPolicy,
                           EventQueue sessionQueue,
                           GateProvider batcher,
                           TaskScheduler scheduler,
                           Configs.AppInfo appInfo,
                           FeatureCapabilities settings,
                           EventCollector colletor,
                           Gate gate,
                           RequestProcessor processor,
                           ServiceLocator services, BatchProcessor batchProcessor) {
        super(cfgManager, eventQ, recordingPolicy, sessionQueue, processor, scheduler, appInfo,
                colletor, gate);
        this.batcher = batcher;
        this.appContext = context;
        this.settings = settings;
        this.services = services;
        this.batchProcessor = batchProcessor;
    }

    @Override
    public int persistEvents(Collection<Event> data) {
        int persistedChunk = database.save(data);
        LOG.log('d', "%d events were persisted", persistedChunk);
        // Any saved row means a later checked load may find data; a save of zero rows turns
        // checked loading off.
        hasMore = persistedChunk > 0;
        return persistedChunk;
    }

    /**
     * Returns null rather than plain text when the text is null or empty, the cipher is null, or
     * encryption yields no bytes, so callers can tell that nothing was encrypted.
     */
    public final String encryptValue(PayloadEncryptor encryptor, String text,
                                     EncryptionHandler cipher) {
        if (!TextUtils.isEmpty(text) && null != cipher) {
            byte[] textBytes = encryptor.encrypt(text, cipher);
            if (null != textBytes) {
                String fullyEncryptedText = Base64.encodeToString(textBytes, Base64.NO_WRAP);
                if (null != fullyEncryptedText) {
                    return String.format(ENCRYPTED_VALUE_FORMAT, fullyEncryptedText);
                }
            }
        }

        return null;
    }

    @Override
    public Collection<Event> loadEvents(String s, int count) {
        // Integer.MAX_VALUE asks for an unchecked full read: it ignores hasMore and leaves it
        // unchanged.
        return loadEventsChecked(s, count, count != Integer.MAX_VALUE);
    }

    public final Collection<Event> loadEventsChecked(String s, int count, boolean checkFlag) {
        // When checked and the last save or chunk showed nothing more, the store is not queried at
        // all.
        if (checkFlag && !hasMore) {
            return Collections.emptyList();
        }
        Collection<Event> events = database.loadSessionChunk(s, count);
        if (!CollectionUtils.isNullOrEmpty(events)) {
            // Loaded rows go through database.append, the same call flush makes for the events it
            // has sent.
            database.append(events);
        }
        if (checkFlag) {
            // More is assumed only when the chunk came back full: with count 50, a chunk of 50
            // keeps hasMore true and a chunk of 30 clears it.
            hasMore = !CollectionUtils.isNullOrEmpty(events) && events.size() == count;
        }
        return events;
    }

    /** Sends the waiting events, then the ones stored in the database (every session's), which leave it once sent. */
    @Override
    public boolean flush(BaseEventRequest<Event> sender) {
        // Queued events must go out first; if that fails, stored sessions are not tried.
        if (!super.flush(sender)) {
            return false;
        }
        if (database == null) {
            return true;
        }
        if (!recordingPolicy.canUpload()) {
            // When uploads are not allowed, the flush counts as complete only if nothing is
            // stored.
            return database.isEmpty();
        }
        for (String sessionId : database.listSessionIds()) {
            Collection<Event> stored = database.loadSession(sessionId);
            if (stored == null) {
                continue;
            }
            List<Event> events = new ArrayList<>(stored);
            DispatchResult result = sender.submitEvents(events);
            // A rejected submission counts only its reported number, capped at the batch size:
            // with 40 stored and a reported count of 25, the first 25 are removed, then flush
            // returns false and later sessions stay stored.
            int sent = result.isAccepted() ? events.size() : Math.min(result.getEventCount(), events.size());
            if (sent > 0) {
                database.append(events.subList(0, sent)); // deletes them
            }
            LOG.log('d', "%d of %d stored events of session %s flushed", sent, events.size(), sessionId);
            if (!result.isAccepted()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Collection<Event> processEvents(List<Event> events) {
        return batchProcessor.process(events);
    }

    @Override
    public void applyConfiguration(ConfigNode cfgNode) {
        super.applyConfiguration(cfgNode);
        // A copy of the node's map is kept, and the node's version is kept as its source;
        // buildConfigurationExtras sends both once.
        configuration = new HashMap<>(cfgNode.asMap());
        configurationSource = cfgNode.getVersion();
        // takeSnapshot defaults to true; only an explicit false drops the written events, restarts
        // event numbering and strips the payloads of events still held in memory.
        if (!cfgNode.getOrDefault("takeSnapshot", true)) {
            // drop all events that were written and reset the event numbering.
            clearEvents();
            EventImpl.resetLastEventNumber();
            for (Event e : getEvents()) {
                // Clean current events' data
                e.clearPayload();
                e.updateModel();
            }
        }

        // Cleared first so a metric turned back on in a new configuration is reported again.
        disabledMetrics.clear();
        if (!cfgNode.getOrDefault("monitorMetrics.cpu", true)) {
            disabledMetrics.add("cpu");
        }
        if (diskBackupEnabled) {
            try {
                LOG.log('i', "disk backup is permitted. preceding with database crawling task.");
                // The task gets this object as its coordinator, so the crawl calls back into
                // persistEvents, loadEvents and the other coordinator methods.
                scheduler.scheduleTask(new CrawlTask(this, appContext), TaskScheduler.TaskType.Custom, false, 0L);
            } catch (TaskSchedulingException e) {
                LOG.log('e', "failed performing database crawling task", e);
            }
        }
        batchReportingEnabled = settings.isEnabled(Feature.batchReporting);
        accountId = agentInfoProvider.getAccountId(); // the configuration's customerId
        // A new store is created on every configuration and replaces the one set by the
        // constructor.
        database = new ReportStoreFactory(appContext).createStore();
    }

    @Override
    public void addEvent(List<Event> events, EventInfo evInfo, boolean applicationIsActive) {
        // The event is built and appended before the gate is consulted, so the gate sees the list
        // with it included; the result of isOpen is not used.
        events.add(buildEvent(evInfo));
        batcher.getGate(events, applicationIsActive).isOpen();
    }

    @Override
    public boolean isBatchModeEnabled() {
        return batchReportingEnabled;
    }

    @Override
    public boolean submitChunk(Iterable<Event> events) {
        boolean success = persistChunk(events);
        if (!success) {
            LOG.log('e', "Failed adding chunk of %d events into the event queue", ((Collection) events).size());
        }

        return success;
    }

    @Override
    public Pair<String, List<Integer>> syncBatch(List<Event> events) {
        eventIds.clear();
        // Returns before touching eventIds' contents or lastSessionId, so a previous batch's
        // session id stays in lastSessionId.
        if (events.isEmpty()) {
            return EMPTY_BATCH;
        }
        // removeEvents fills eventIds with the ids of the removed rows; the batch's session comes
        // from its first event only.
        database.removeEvents(events, eventIds);
        lastSessionId = extractSessionId(events);
        if (lastSessionId == null) {
            throw new IllegalStateException("Unexpected state batch with no session id");
        }

        LOG.log('d', "Synced batch for session %s of ids %s to db", lastSessionId, eventIds);
        return Pair.create(lastSessionId, eventIds);
    }

    @Override
    public void onStart() {
    }

    @Override
    public Pair<String, List<Integer>> getPendingBatch() throws IllegalStateException {
        // A synced batch that has not been cleared takes precedence over whatever the superclass
        // has pending.
        if (!eventIds.isEmpty()) {
            return Pair.create(lastSessionId, eventIds);
        }

        return super.getPendingBatch();
    }

    public final String extractSessionId(List<Event> events) {
        if (!events.isEmpty()) {
            return events.get(0).getSessionId();
        }
        return null;
    }

    @Override
    public Event buildEvent(EventInfo eventInfo) {
        // Encryption must run first: it replaces extras' text, the JSON and the comment that the
        // builder reads below.
        enrichEvent(eventInfo);
        EventPayload.EventBuilder builder = EventPayload.create()
                .withDeviceId(deviceId)
                .withJson(eventInfo.getJson())
                .withAgentInfo(agentInfoProvider.getAgentInfo())
                .withSnapshot(eventInfo.getSnapshot())
                .withCategory(eventInfo.getCategory())
                .withComment(eventInfo.getComment())
                .withSensorData(eventInfo.getSensorData())
                .withLayout(eventInfo.getLayout())
                .withAttachments(eventInfo.getAttachments())
                .withExtras(eventInfo.getExtras(), eventInfo.isSynced())
                .withTouches(eventInfo.getTouches())
                .withStateInfo(eventInfo.getStateInfo())
                .withScreen(eventInfo.getScreen().getName())
                .withFinished(eventInfo.getMeta().isAnalyticsOrStrict() || eventInfo.isFinished())
                .withStartTime(eventInfo.getStartTime())
                .withAttributes(buildConfigurationExtras(eventInfo))
                .withEventName(eventInfo.getEventName())
                .withDeviceInfo((DeviceInfo) services.getService(13)); // updated by StatsProcessor
        // Orientation and the disabled metrics are applied when the payload is built, not through
        // the builder chain.
        return new EventImpl(eventInfo.getLabel(), eventInfo.getCategory(), eventInfo.getUuid(),
                builder.build(buildOrientation(eventInfo), disabledMetrics),
                eventInfo.getSourceEvent(), eventInfo.getComment(), eventInfo.getPageTitle());
    }

    @Override
    public void onFailure() {
        LOG.log('w', "onCrawlingFailure");
    }

    @Override
    public void onStop() {
    }

    // Encrypts renderable extras and text content with the cipher of their transformation.
    public final void enrichEvent(EventInfo eventInfo) {
        // The key pair's first value is written as the event's comment whenever something may be
        // encrypted; its second maps a transformation to its cipher.
        PayloadEncryptor encryptor = (PayloadEncryptor) services.getService(20);
        Pair<String, Map<String, EncryptionHandler>> encryptionKeys = encryptor.getAllKeys();

        if (!CollectionUtils.isNullOrEmpty(eventInfo.getExtras())) {
            for (TextInfo extra : eventInfo.getExtras()) {
                // Only extras marked for rendering are encrypted; if their transformation has no
                // cipher, encryptValue returns null and the extra keeps its plain text.
                if (extra.isRender()) {
                    String extraEncryptedText = encryptValue(encryptor, extra.getText(),
                            encryptionKeys.second.get(extra.getTransformation()));
                    if (null != extraEncryptedText) {
                        extra.setEncryptedText(extraEncryptedText);
                    }
                }
            }

            // Set whenever extras exist, even if none of them was encrypted.
            eventInfo.setComment(encryptionKeys.first);
        }

        // The sensor data is replaced only when the context asks for encryption and the data is
        // TextContent.
        if (null != eventInfo.getContext() && eventInfo.getContext().shouldEncrypt()
                && eventInfo.getSensorData() instanceof TextContent) {
            TextContent textContent = (TextContent) eventInfo.getSensorData();
            EncryptionHandler cipher = encryptionKeys.second.get(eventInfo.getContext().getTransformation());
            try {
                // Each field goes through encryptValue separately, so an empty field or a missing
                // cipher leaves that field null in the copy.
                eventInfo.setJson(TextContent.copyOf(textContent)
                        .withText(encryptValue(encryptor, textContent.getText(), cipher))
                        .withTitle(encryptValue(encryptor, textContent.getTitle(), cipher))
                        .withDescription(encryptValue(encryptor, textContent.getDescription(), cipher))
                        .build());

                eventInfo.setComment(encryptionKeys.first);
            } catch (JSONException jsx) {
                // A JSON failure while rebuilding the content is wrapped and rethrown, so the
                // event is not built.
                throw new GlassboxUnsupportedException(jsx);
            }

        }
    }

    public final Map<String, Object> buildOrientation(EventInfo eventInfo) {
        Map<String, Object> extras = new HashMap<>();
        // Holds just the orientation name derived from the event's index.
        extras.put("orientation", OrientationUtils.toOrientationName(eventInfo.getIndex()));
        return extras;
    }

    @Override
    public boolean isReportingEnabled() {
        return batchReportingEnabled;
    }

    public final Map<String, Object> buildConfigurationExtras(EventInfo eventInfo) {
        final Map<String, Object> extras = new HashMap<>();

        // The configuration rides on the first suitable event only: a Tap userEvent or a
        // crashReport takes it, while a debug event or a PageUnload userEvent leaves it pending.
        if (null != this.configuration && !this.configuration.isEmpty()
                // add configuration if the type is not in the always included list,
                // or if it is a user event that is not PageUnload
                && (!alwaysIncludedTypes.contains(eventInfo.getCategory())
                || (eventInfo.getCategory() == EventType.userEvent && !eventInfo.getActionType().equals(ActionType.PageUnload)))) {
            extras.put("configuration", this.configuration);
            extras.put("configurationType", getConfigurationType());
            // Clearing both fields after attaching means no later event carries the configuration
            // until applyConfiguration runs again; getConfigurationType then returns null.
            this.configuration = null;
            this.configurationSource = -1;
        }

        // copy the event's own attributes.
        if (null != eventInfo.getAttributes() && !eventInfo.getAttributes().isEmpty()) {
            // Added after the configuration, so an event attribute with the key "configuration" or
            // "configurationType" replaces it.
            extras.putAll(eventInfo.getAttributes());
        }

        return extras;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public void clearEventIds() {
        eventIds.clear();
    }

    public final String getConfigurationType() {
        // Maps the version stored by applyConfiguration: 0 gives "remote", 1 gives "local", and
        // the reset value -1 or any other value gives null.
        switch (configurationSource) {
            case 0:
                return "remote";
            case 1:
                return "local";
            default:
                return null;
        }
    }

    @Override
    public void onSnapshot(ServiceLocator serviceLocator) {
        // Refreshes the provider, account id and device id; buildEvent reads deviceId, so events
        // built before the first snapshot carry a null device id.
        AgentInfoProvider agentProvider = (AgentInfoProvider) serviceLocator.getService(22);
        agentInfoProvider = agentProvider;
        accountId = agentProvider.getAccountId();
        deviceId = agentProvider.getDeviceId((Context) serviceLocator.getService(6));
    }
}
