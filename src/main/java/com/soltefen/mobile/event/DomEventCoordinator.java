/*
 * Turns hybrid DOM event information into single events and hands them straight to a gate from the
 * GateProvider, without storing them. The storage and batching hooks of EventDispatcher are
 * stubbed here: persisting returns -1, loading and the store name give null, processing returns
 * its input unchanged, batch mode is off and syncing a batch throws. buildEvent and addEvent both
 * rely on buildDomEvent, which assembles the payload from the device info of AgentInfoProvider and
 * the fields of the incoming EventInfo.
 */
package com.soltefen.mobile.event;

import android.content.Context;
import android.util.Pair;

import com.soltefen.mobile.agent.Gate;
import com.soltefen.mobile.agent.GateProvider;
import com.soltefen.mobile.config.ConfigManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.RecordingPolicy;
import com.soltefen.mobile.hybrid.DomBlob;
import com.soltefen.mobile.events.Event;
import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.EventImpl;
import com.soltefen.mobile.events.EventQueue;
import com.soltefen.mobile.events.SendableEventQueue;
import com.soltefen.mobile.agent.AgentInfoProvider;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.EventPayload;
import com.soltefen.mobile.screen.EventCollector;
import com.soltefen.mobile.service.Configs;
import com.soltefen.mobile.service.RequestProcessor;
import com.soltefen.mobile.tasks.TaskScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class DomEventCoordinator extends EventDispatcher<EventConfig> {

    private static final Logger LOG = LogFactory.getLogger(EventDispatcher.class);
    private final Context context;
    private final AgentInfoProvider agentInfo;
    /**
     * Source of the gate that each event built in addEvent is passed to.
     */
    private final GateProvider dispatcher;

    public DomEventCoordinator(Context context,
                               AgentInfoProvider agentInfo,
                               ConfigManager configManager,
                               SendableEventQueue<EventConfig> eventQueue,
                               RecordingPolicy recordingPolicy,
                               EventQueue queue,
                               RequestProcessor requestProcessor,
                               TaskScheduler taskScheduler,
                               Configs.AppInfo appInfo,
                               GateProvider dispatcher,
                               EventCollector eventCollector,
                               Gate bootstrapGate) {
        super(configManager, eventQueue, recordingPolicy, queue, requestProcessor, taskScheduler, appInfo, eventCollector, bootstrapGate);
        this.context = context;
        this.agentInfo = agentInfo;
        this.dispatcher = dispatcher;
    }

    @Override
    public void clearEventIds() {
    }

    @Override
    public int persistEvents(Collection<EventConfig> events) {
        // currently not backed via a db
        LOG.log('i', "Dom coordinator onStoreEventsSync, not supported at the moment");
        // -1 signals that nothing was stored; no events are written.
        return -1;
    }

    @Override
    public Collection<EventConfig> loadEvents(String category, int appConfigId) {
        // currently not backed via a db
        return null;
    }

    @Override
    public Collection<EventConfig> processEvents(List<EventConfig> events) {
        // Events pass through unchanged; no filtering or conversion takes place.
        return events;
    }

    @Override
    public void applyConfiguration(ConfigNode newConfig) {
        LOG.log('i', "onConfig");
        super.applyConfiguration(newConfig);
    }

    @Override
    public boolean isBatchModeEnabled() {
        // Reports batch mode as off, in line with syncBatch throwing for any batch.
        return false;
    }

    @Override
    public String getStoreName() {
        // not backed by a store
        return null;
    }

    @Override
    public void addEvent(List<EventConfig> events, EventInfo eventInfo, final boolean override) {
        // The events argument is ignored: only one event, built from eventInfo, goes to the gate.
        // The override flag is forwarded to getGate, and the boolean from isOpen is not used.
        List<Event> eventsResult = new ArrayList<>();
        eventsResult.add(buildDomEvent(eventInfo));
        dispatcher.getGate(eventsResult, override).isOpen();
    }

    @Override
    public EventConfig buildEvent(EventInfo eventInfo) {
        // An EventInfo that already carries a DomBlob returns it as is; only when none is attached
        // is a new event built from the info's fields.
        DomBlob blob = eventInfo.getActionInfo();
        if(blob != null){
            return blob;
        }
        return buildDomEvent(eventInfo);
    }

    @Override
    public Pair<String, List<Integer>> syncBatch(List<EventConfig> events) {
        // Any caller of syncBatch gets this exception, so this coordinator cannot be used where
        // batches are synced.
        throw new UnsupportedOperationException("Dom Blob events does not support db integration");
    }

    private Event buildDomEvent(EventInfo eventInfo) {
        // The payload combines device info for the stored context with the JSON, snapshot,
        // category, sensor data and start time of the event info, and is built with an empty map
        // and an empty set.
        EventPayload.EventBuilder googleEventBuilder = EventPayload.create()
                .withDeviceInfo(agentInfo.getDeviceInfo(context))
                .withJson(eventInfo.getJson())
                .withSnapshot(eventInfo.getSnapshot())
                .withCategory(eventInfo.getCategory())
                .withSensorData(eventInfo.getSensorData())
                .withStartTime(eventInfo.getStartTime());
        // The event is keyed by the current session id from agentInfo plus the info's uuid; the
        // sixth argument is passed as null.
        return new EventImpl(agentInfo.getSessionId(),
                eventInfo.getCategory(),
                eventInfo.getUuid(),
                googleEventBuilder.build(Collections.EMPTY_MAP, Collections.EMPTY_SET),
                eventInfo.getSourceEvent(),
                null,
                eventInfo.getPageTitle());
    }
}
