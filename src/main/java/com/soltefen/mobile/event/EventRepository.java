/*
 * Keeps the custom events defined under "custom_events" in configuration and fires them when
 * matched. load validates each entry and files it as a RepositoryEvent in the bucket for its type,
 * of which only "content" exists; getEvents hands out that live bucket to callers, who pass a
 * matching event and value back to handleEvent. handleEvent either dispatches a Custom event on
 * the EventBus or marks the given event info with a form validation insight, and onStop clears
 * completion flags so once-only events can fire again.
 */
package com.soltefen.mobile.event;

import android.text.TextUtils;

import com.soltefen.mobile.agent.LifecycleListeners;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.events.GestureInsight;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.ByteArrays;
import com.soltefen.mobile.viewelement.ServiceLocator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventRepository implements LifecycleListeners.SnapshotListener, FeatureSource {
    // configuration values for each type of custom event
    private static final String CONTENT = "content";
    private static final String ONCE = "once";
    private static final String MULTIPLE = "multiple";
    private static final String CONTAINS = "contains";
    private static final int CONTAINS_ID = 1;
    private static final String STARTS_WITH = "startsWith";
    private static final int STARTS_WITH_ID = 2;

    private static final String FORM_VALIDATION_STRUGGLE = "formValidationStruggle";
    private static final int FORM_VALIDATION_STRUGGLE_ID = 1;
    private static final String EVENT = "event";
    private static final int EVENT_ID = 2;

    /**
     * Only "content" is a valid event type, so the map built from this list holds a single bucket.
     */
    private static final Collection<String> CONTENT_TYPES = Collections.singletonList(CONTENT);
    private static final Collection<String> FIRE_RATES = new HashSet<>(Arrays.asList(ONCE, MULTIPLE));
    private static final Collection<String> VALUE_RULES = new HashSet<>(Arrays.asList(CONTAINS, STARTS_WITH));
    private static final Logger LOG = LogFactory.getLogger(EventRepository.class);
    /**
     * Maps a trigger rule name to its id, e.g. startsWith to 2; used when building a
     * RepositoryEvent in load.
     */
    public static Map<String, Integer> labelIds = new HashMap<>();
    /**
     * Maps a labelAs value to its id; these ids are the cases handleEvent switches on, and a
     * missing or unknown labelAs fails isValidLabelAs.
     */
    public static Map<String, Integer> labelAsIds = new HashMap<>();

    static {
        labelIds.put(CONTAINS, CONTAINS_ID);
        labelIds.put(STARTS_WITH, STARTS_WITH_ID);
        labelAsIds.put(FORM_VALIDATION_STRUGGLE, FORM_VALIDATION_STRUGGLE_ID);
        labelAsIds.put(EVENT, EVENT_ID);
    }

    private final EventBus eventSink;
    /**
     * Replaced as a whole by load; each bucket is a CopyOnWriteArraySet inside a
     * ConcurrentHashMap, so callers iterating a bucket from getEvents see a snapshot unaffected by
     * later adds.
     */
    private Map<String, Collection<RepositoryEvent>> eventsByType = createEventsByType();

    public EventRepository(EventBus bus) {
        eventSink = bus;
    }

    private static Map<String, Collection<RepositoryEvent>> createEventsByType() {
        final Map<String, Collection<RepositoryEvent>> eventsByType = new ConcurrentHashMap<>(CONTENT_TYPES.size());
        for (String eventType : CONTENT_TYPES) {
            eventsByType.put(eventType, new CopyOnWriteArraySet<RepositoryEvent>());
        }
        return eventsByType;
    }

    public Collection<RepositoryEvent> getEvents(String eventType) {
        Collection<RepositoryEvent> events = eventsByType.get(eventType);
        if (events != null) {
            return events;
        }
        // Unknown types get an empty immutable list rather than null.
        return Collections.EMPTY_LIST;
    }

    public void clearEvents() {
        LOG.log('d', "Event Repository onAgentStopped");
        if (eventsByType != null) {
            for (String key : CONTENT_TYPES) {
                Collection<RepositoryEvent> events = eventsByType.get(key);
                if (events != null) {
                    for (RepositoryEvent repositoryEvent : events) {
                        // mark the event as not completed so it can be triggered again.
                        LOG.log('d', "Setting event %s as not completed following clearEvents call", repositoryEvent);
                        // Events stay loaded; only their completion flag is cleared.
                        repositoryEvent.resetCompletion();
                    }
                }
            }
        }
    }

    @Override
    public void onSnapshot(ServiceLocator serviceLocator) {
    }

    public void handleEvent(RepositoryEvent event, com.soltefen.mobile.events.EventInfo eventInfo, String eventValue) {
        // A once event that already fired is dropped here until clearEvents resets it.
        if (event.isCompleted()) {
            LOG.log('w', "discarding event %s as it's already completed", event);
            return;

        }
        // The flag is set before the switch, so a once event counts as fired even when its label
        // id turns out invalid.
        if (ONCE.equals(event.getFireRate())) {
            // don't fire this event again..
            event.markCompleted();
        }
        Map<String, Object> eventValues = new HashMap<>();
        switch (event.getLabelId()) {
            case EVENT_ID: {
                // Example: value "abc" yields properties {parameters={EventValue=abc}}; with a
                // null value the custom event goes out with an empty property map.
                if (eventValue != null) {
                    // UserEventProcessor takes a custom event's values from its "parameters"
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("EventValue", eventValue);
                    eventValues.put("parameters", parameters);
                }
                // This EventInfo is the type from this package, not the events package type handed
                // in as eventInfo.
                eventSink.dispatch(EventBus.EventKind.Custom, new EventInfo(event.getName(), eventValues));
                break;
            }
            case FORM_VALIDATION_STRUGGLE_ID: {
                // Nothing is dispatched; the insight is attached to the caller's event info
                // instead.
                eventInfo.setStateInfo(new GestureInsight(GestureInsight.InsightType.FORM_VALIDATION_ERROR, Boolean.TRUE, null));
                break;
            }
            default: {
                LOG.log('e', "discarding event %s as it's label id %s is invalid", event, event.getLabelId());
            }
        }
    }

    @Override
    public void load(ConfigNode configNode) {
        // With no custom events, load returns early and the previously loaded buckets stay in
        // place.
        Collection<ConfigNode> customEvents = configNode.getChildren("custom_events");
        if (customEvents.isEmpty()){
            return;
        }
        //load custom events into buckets
        eventsByType = createEventsByType();
        String type;
        String fireRate;
        String labelAs;
        String value;
        for (ConfigNode event : customEvents) {
            String eventName = event.get("name");
            if (TextUtils.isEmpty(eventName)) {
                LOG.log('s',"Invalid event with no name, discarding");
                continue;
            }

            type = event.get("type");
            if (!isValidType(type)) {
                LOG.log('s',"Event type %s is illegal. origin from configuration %s", type, event);
                continue;
            }
            // fireRate defaults to once when absent.
            fireRate = event.getOrDefault("fireRate", ONCE);
            if (!isValidFireRate(fireRate)) {
                LOG.log('s',"Fire rate type %s is illegal. origin from configuration %s", fireRate, event);
                continue;
            }

            labelAs = event.get("labelAs");
            if (!isValidLabelAs(labelAs)) {
                LOG.log('s',"labelAs type %s is illegal. origin from configuration %s", labelAs, event);
                continue;
            }

            // look up the triggerRules for the event
            Collection<ConfigNode> triggerRules = event.getChildren("triggerRules");
            if (triggerRules.isEmpty()) {
                LOG.log('s',"Event %s is illegal as it has no trigger rules", triggerRules);
                continue;
            }

            // Only the first trigger rule is used; any further rules are ignored.
            ConfigNode trigger = ByteArrays.firstElement(triggerRules);
            if (trigger == null) {
                LOG.log('s',"event %s has to have at least 1 trigger rule", event);
                continue;
            }
            String valueRuleType = null;
            // VALUE_RULES is a HashSet, so if a trigger holds both contains and startsWith, which
            // one is taken depends on set iteration order.
            for (String valueRule : VALUE_RULES) {
                if (trigger.contains(valueRule)) {
                    valueRuleType = valueRule;
                    break;
                }
            }
            // Example: trigger {startsWith: "abc"} gives rule startsWith (id 2) and value "abc"; a
            // trigger with neither key, or with an empty value, is skipped.
            value = (valueRuleType != null) ? trigger.get(valueRuleType) : null;
            if (TextUtils.isEmpty(value)) {
                LOG.log('s',"Trigger %s is invalid due to unsupported rule or value", trigger);
                continue;
            }

            Collection<RepositoryEvent> eventList = eventsByType.get(type);
            if (eventList == null) {
                LOG.log('e', "Unexpected, type map wasn't initialized as expected. missing event %s", type);
                continue;
            }

            // Arguments are the name, the fire rate, the rule id from labelIds, the matched value
            // and the labelAs id, where event gives 2 and formValidationStruggle gives 1.
            RepositoryEvent repositoryEvent = new RepositoryEvent(eventName, fireRate, labelIds.get(valueRuleType), value, labelAsIds.get(labelAs));
            LOG.log('d', "Successfully parsed and created event %s", repositoryEvent);
            eventList.add(repositoryEvent);
        }
    }

    private boolean isValidType(String type) {
        return type != null && CONTENT_TYPES.contains(type);
    }

    private boolean isValidFireRate(String fireRate) {
        return fireRate != null && FIRE_RATES.contains(fireRate);
    }

    private boolean isValidLabelAs(String labelAs) {
        // A null or unlisted labelAs returns false, since only formValidationStruggle and event
        // are registered.
        return labelAsIds.containsKey(labelAs);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        clearEvents();
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.SUBSCRIBED_IDS;
    }
 }
