package com.soltefen.mobile.masking;

import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.GestureInsight;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.AbstractEventFilter.EventSnapshot;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registry of queues per event type. will create queues according to configuration and only for trigger that are used.
 * For example - if user wants Struggle of type DEAD_CLICK only, a Touch queue wil be opened only.
 * if the user wants also RAGE_CLICK - queue of Touch wil be use for such config.
 * When an event of a screen related trigger is added, the Touch queue is cleared.
 */
public class EventQueueRegistry {
    /**
     * Logs under StruggleDetector's tag, so these entries appear with the detector's output.
     */
    public static final Logger logger = LogFactory.getLogger(StruggleDetector.class);
    /**
     * Screen-change triggers (Activity, Fragment, StartScreenName, Dialog) empty the Touch queue,
     * so touches from a previous screen are never combined with later ones.
     */
    public static final Map<EventType, List<EventType>> clearOnTrigger = buildClearMap();

    public static Map<EventType, List<EventType>> buildClearMap() {
        Map<EventType, List<EventType>> clearOnTrigger = new HashMap<EventType, List<EventType>>();
        clearOnTrigger.put(EventType.Activity, Collections.singletonList(EventType.Touch));


        clearOnTrigger.put(EventType.Fragment, Collections.singletonList(EventType.Touch));
        clearOnTrigger.put(EventType.StartScreenName, Collections.singletonList(EventType.Touch));
        clearOnTrigger.put(EventType.Dialog, Collections.singletonList(EventType.Touch));
        return clearOnTrigger;
    }

    /**
     * Holds one queue per trigger, and only for triggers used by an enabled struggle type. Types
     * that share a trigger share its queue.
     */
    public final Map<EventType, Deque<EventSnapshot>> queues = new HashMap<EventType, Deque<EventSnapshot>>();

    /**
     * @param struggleSettings settings for all possible struggle types.
     */
    public EventQueueRegistry(Map<GestureInsight.InsightType, StruggleConfig.StruggleSettings> struggleSettings) {
        Map<GestureInsight.InsightType, EventType> triggerMap = StruggleDetector.defaultTriggerMap();

        for (GestureInsight.InsightType type : GestureInsight.InsightType.values()) {
            StruggleConfig.StruggleSettings settings = struggleSettings.get(type);
            // Missing or disabled types open no queue.
            if (settings == null || !settings.isEnabled()) {
                // settings without queue does not make any sense as no task is responsible for the queue
                continue;
            }
            EventType trigger = triggerMap.get(type);
            // Every enabled type must have a trigger in defaultTriggerMap, or construction fails.
            if (trigger == null) {
                throw new NullPointerException(String.format("No trigger method for type %s", type));
            }
            if (!queues.containsKey(trigger)) {
                queues.put(trigger, new LinkedList<EventSnapshot>());
            }
        }
    }

    /**
     * Obtain the proper queue for holding events from the given type.
     *
     * @param trigger the kind of events the queue should hold.
     * @return a queue that can hold events from the given type.
     */
    public Deque<EventSnapshot> getQueue(EventType trigger) {
        if (queues.containsKey(trigger)) {
            return queues.get(trigger);
        }
        // Returns null when no enabled type uses this trigger, so callers must check for null.
        return null;
    }

    /**
     * Add an event to all relevant queues.
     *
     * @param event   the event to add.
     * @param trigger the trigger that created the event
     */
    public void addEvent(EventInfo event, EventType trigger) {
        Deque<EventSnapshot> queue = getQueue(trigger);
        // add event first - so we dont clear before adding the current event
        if (queue != null) {
            EventSnapshot snapshot = new EventSnapshot(event);
            queue.add(snapshot);
            logger.log('d', "event added %s for trigger %s", snapshot, trigger);
        }
        // clear any queue with specific trigger that if the trigger occurs, should remove all events of other queues.
        Collection<EventType> queuesToClear = clearOnTrigger.get(trigger);
        // A trigger with no entry clears nothing, and a queue to clear that was never opened is
        // skipped.
        if (queuesToClear != null) {
            for (EventType toClear : queuesToClear) {
                if (getQueue(toClear) != null) {
                    getQueue(toClear).clear();
                }
            }
        }
    }
}
