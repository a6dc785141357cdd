/*
 * Buffers captured events in two deques and hands them to callers sorted by start time, pairing
 * DOM-side gestures with the native gestures that produced them. enqueue routes each event by its
 * flags and refreshes the session clock for tracked events. drainTo either moves native events out
 * wholesale or runs a hybrid pass that merges each matched native event's timing, view data and
 * source event into its hybrid partner. The nativeDrain flag and lastActivity are shared: enqueue
 * sets them, getState resets them once the inactivity limit passes, and native-only draining takes
 * events only while the flag is set.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.agent.ScreenState;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.hybrid.DomEvent;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.EventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventSynchronizer implements EventQueue, FeatureSource, ScreenState {

    public static final Logger LOGGER = LogFactory.getLogger(EventSynchronizer.class);

    /**
     * Fallback limit in minutes, also returned by readInactivityMinutes for non-positive values;
     * 20 minutes is 1,200,000 ms in isSessionExpired.
     */
    public static int DEFAULT_INACTIVITY_MINUTES = 20;
    /**
     * Used by adjustSetTextTimes: a SetText event starting at most 500 ms after a navigation event
     * is moved to 10 ms before it.
     */
    public static final int SYNC_WINDOW_MS = 500;
    /**
     * Each queued event weighs this plus the tag of its source event; see weightOf.
     */
    public static final int BASE_WEIGHT = 1_400;
    // shouldRestartSession = true if this category - and AT does not match any ignored type
    public static final Collection<EventType> TRACKED_CATEGORIES = new HashSet<>(
            Arrays.asList(EventType.clickMap, EventType.userEvent,
                    EventType.domEvent, EventType.crashReport,
                    EventType.deviceStats));
    /**
     * Action types that never refresh the session even in a tracked category; shouldRestartSession
     * checks this set after TRACKED_CATEGORIES.
     */
    public static final Set<ActionType> IGNORED_TYPES = new HashSet<>(
            Arrays.asList(ActionType.Background, ActionType.Tilt,
                    ActionType.PageUnload, ActionType.Activity,
                    ActionType.Back, ActionType.Alert,
                    ActionType.UnHandledException));
    public static final String KEY_INACTIVITY_MINUTES = "sessionInactivityTimeInMins";
    public static final String KEY_ACTIVATION_ENABLED = "sessionActivationEnabled";
    /**
     * Ascending by start time; Collections.sort is stable, so events with equal start times,
     * including several at -1, keep their relative order.
     */
    public static final Comparator<EventInfo> TIME_ORDER = new Comparator<EventInfo>() {
        @Override
        public int compare(final EventInfo o1, final EventInfo o2) {
            assert (o1 != null);
            assert (o2 != null);
            return Long.compare(o1.getStartTime(), o2.getStartTime());
        }
    };
    public static final boolean DEBUG_CHECKS = true;
    /**
     * Scratch list filled by findNativeMatch and emptied again before it returns a match, so it is
     * empty between calls.
     */
    public final List<EventInfo> matches = new ArrayList<>();
    // Session:
    public boolean sessionEnabled = true;
    // hybrid mode: native taps on masked WebViews are discarded (ClickTargetResolver), their DOM taps stand alone
    public boolean hybridMode;
    /**
     * Set at construction, so the inactivity clock starts when this object is created, not at the
     * first event.
     */
    public long lastActivity = System.currentTimeMillis();
    public int inactivityMinutes = DEFAULT_INACTIVITY_MINUTES;
    // Events:
    public final BlockingDeque<EventInfo> nativeEvents = new LinkedBlockingDeque<>();
    /**
     * enqueue puts events whose flags include the FLAG_NATIVE bit into hybridEvents and all
     * others, including flags 0, into nativeEvents.
     */
    public final BlockingDeque<EventInfo> hybridEvents = new LinkedBlockingDeque<>();
    // Flags:
    public final java.util.concurrent.atomic.AtomicBoolean nativeDrain = new AtomicBoolean(false);

    @Override
    public void load(ConfigNode featureConfig) {
        // A missing activation key keeps sessions enabled, and a missing or non-positive
        // inactivity value becomes DEFAULT_INACTIVITY_MINUTES.
        inactivityMinutes = readInactivityMinutes(featureConfig);
        sessionEnabled = featureConfig.getOrDefault(KEY_ACTIVATION_ENABLED, Boolean.TRUE).booleanValue();
    }

    @Override
    public int getState() {
        // Returns 1 once the inactivity limit is reached and 0 otherwise. On expiry, buffered
        // native events are discarded only while draining is off, since a set flag keeps them for
        // the next drainTo. The clock then restarts and the flag is cleared, so native-only
        // draining waits for the next tracked event.
        if (isSessionExpired()) {
            LOGGER.log('w', "Restarting session after %d minutes of inactivity", inactivityMinutes);
            if (!isDrainingNative()) {
                nativeEvents.clear();
            }
            lastActivity = System.currentTimeMillis();
            setNativeDrain(false);
            return 1;
        }
        return 0;
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.DEFAULT_RATIOS;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public BlockingDeque<EventInfo> getNativeEvents() {
        return nativeEvents;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public final int readInactivityMinutes(ConfigNode featureConfig) {
        Integer inactivityValue = featureConfig.getOrDefault(KEY_INACTIVITY_MINUTES, Integer.valueOf(DEFAULT_INACTIVITY_MINUTES));
        int inactivity = inactivityValue;
        // Zero and negatives fall back: -5 or 0 gives 20, while 30 stays 30.
        if (inactivity <= 0) {
            LOGGER.log('d', "invalid value %d returning default value %d",
                    inactivityValue, DEFAULT_INACTIVITY_MINUTES);
            return DEFAULT_INACTIVITY_MINUTES;
        }
        return inactivity;
    }

    public int getInactivityMinutes() {
        return inactivityMinutes;
    }

    @Override
    public void enqueue(final EventInfo event) {
        // Only tracked events, or every event when sessions are disabled, move the clock and
        // enable native draining; an Activity or custom event leaves both unchanged.
        if (shouldRestartSession(event)) {
            lastActivity = System.currentTimeMillis();
            setNativeDrain(true);
        }
        final BlockingDeque<EventInfo> deque = (EventInfo.FLAG_NATIVE == (event.getFlags() & EventInfo.FLAG_NATIVE)) ?
                hybridEvents : nativeEvents;
        deque.offer(event);
    }

    @Override
    public void drainTo(final List<EventInfo> collection) {
        // Pre-check that events exist before any logic is involved:
        if (hasNoEvents()) {
            return;
        }
        // Native-only draining applies only while hybridEvents is empty; once any hybrid event is
        // queued, the hybrid pass also collects native events whatever the drain flag says.
        if (hasOnlyNative()) {
            pushNativeOnly(collection);
            return;
        }
        pushHybrid(collection);
    }

    private void pushNativeOnly(List<EventInfo> collection) {
        final int drained;
        final int size = nativeEvents.size();
        // With the flag off nothing is taken and native events stay queued, yet adjustSetTextTimes
        // still reorders whatever the caller's list already holds.
        if (isDrainingNative()) {
            drained = nativeEvents.drainTo(collection);
        } else {
            drained = 0;
        }
        adjustSetTextTimes(collection);
        if (collection.size() < drained) {
           logNativeDrainMismatch(drained, size);
        }
    }

    private void pushHybrid(List<EventInfo> collection) {
        // Collect native events that do not wait for a hybrid match; zoom and scroll
        // events are always collected
        for (final EventInfo event : nativeEvents) {
            // An event is held back only when its flags carry both the hybrid and web bits and its
            // action counts as input; zoom and scroll events pass even then.
            if (!isPendingMatch(event) || isZoomOrScroll(event.getActionType())) {
                collection.add(event);
            }
        }

        if (collection.size() > 0) {
            // removeAll also removes from nativeEvents any element the caller's list already held
            // before this call.
            nativeEvents.removeAll(collection);
        }

        // matches hybrid events with matching native actions.
        EventInfo raw;
        for (final EventInfo event : hybridEvents) {
            // Switching on a null action type throws NullPointerException, so every hybrid event
            // must carry one.
            switch (event.getActionType()) {
                case Tap:
                case LongPress:
                case ZoomIn:
                case Swipe:
                case ZoomOut:
                    raw = findNativeMatch(event);
                    if (null != raw) {
                        nativeEvents.remove(raw);
                        final DomEvent screenState = event.getScreenState();
                        // The native event leaves the queue and its source event is copied only
                        // when the hybrid screen state is absent or not sensitive.
                        mergeEvent(raw, event, null == screenState || !screenState.isSensitive());
                    } else if (!hybridMode) {
                        LOGGER.log('w', "Could not sync hybrid event %s with any currently available native event", event);
                        continue;
                    }
                // Also reached by fall-through from the gesture cases; these types are delivered
                // unmatched, and any type not listed is dropped.
                case Activity:
                case NonNative:
                case SetText:
                    break;
                default:
                    continue;
            }
            collection.add(event);
        }
        // Clears every hybrid event, skipped ones included, while held-back native events with no
        // partner stay in nativeEvents for a later drain.
        hybridEvents.clear();
        // Sorts the whole list, so events the caller already held are interleaved with the new
        // ones by start time.
        Collections.sort(collection, TIME_ORDER);
    }

    private void logNativeDrainMismatch(int drained, int size) {
        LOGGER.log('w', "Drained %d events out of %d from native collection array",
                drained, size);
    }

    public final void setNativeDrain(boolean value) {
        nativeDrain.set(value);
    }

    public final void adjustSetTextTimes(final List<EventInfo> deque) {
        // Sorted first so that walking backwards from a SetText event visits only events starting
        // no later than it.
        Collections.sort(deque, TIME_ORDER);
        final ListIterator<EventInfo> iterator = deque.listIterator();
        final Collection<EventInfo> visited = new HashSet<EventInfo>();
        while (iterator.hasNext()) {
            final EventInfo event = iterator.next();
            if (ActionType.SetText == event.getActionType()) {
                // A SetText at the head of the list has nothing before it and keeps its place and
                // time.
                if (iterator.hasPrevious()) {
                    visited.add(event);
                    // Taken out while its start time may change, then re-inserted by time at the
                    // end; visited holds it meanwhile.
                    iterator.remove();
                    // go backwards on collection in order to find an event which will require updating.
                    while (iterator.hasPrevious()) {
                        final EventInfo previous = iterator.previous();
                        final long time = previous.getStartTime();
                        // set text event is a follower to event which caused a navigation
                        if (isNavigationEvent(previous) && event.getStartTime() <= (time + SYNC_WINDOW_MS)) {
                            event.setStartTime(previous.getStartTime() - 10);
                            break;
                        }
                    }
                }
            }
        }
        if (visited.isEmpty()) {
            return;
        }
        // The backward walk leaves the cursor where it stopped, so the outer loop revisits earlier
        // events; removed SetText events are no longer in the list and are not adjusted twice.
        deque.addAll(visited);
        Collections.sort(deque, TIME_ORDER);
    }

    public final boolean shouldRestartSession(final EventInfo event) {
        // With sessions disabled every event counts; otherwise a userEvent Tap counts, while a
        // userEvent Activity or any custom event does not.
        if (!sessionEnabled) {
            return true;
        }
        final EventType type = event.getCategory();
        final ActionType actionType = event.getActionType();
        return TRACKED_CATEGORIES.contains(type) && !IGNORED_TYPES.contains(actionType);
    }

    public boolean isSessionExpired() {
        // Using >= makes the session expire exactly at the limit, 1,200,000 ms after the last
        // activity with 20 minutes.
        return (System.currentTimeMillis() - getLastActivity()) >= TimeUnit.MINUTES.toMillis(inactivityMinutes);
    }

    @Override
    public boolean isDrainingNative() {
        return nativeDrain.get();
    }

    @Override
    public int getUnsyncedCount() {
        final int hybridCount = hybridEvents.size();
        return nativeEvents.size() + hybridCount;
    }

    @Override
    public int getWeight() {
        // For example, two queued events, one without a source event and one whose tag is 600,
        // weigh 1400 + 2000 = 3400.
        final int hybridWeight = totalWeight(hybridEvents);
        return totalWeight(nativeEvents) + hybridWeight;
    }

    public int totalWeight(final BlockingDeque<EventInfo> events) {
        int weight = 0;
        for (final EventInfo evt : events) {
            weight += weightOf(evt);
        }
        return weight;
    }

    @Override
    public void onHardReset(final List<EventInfo> pending) {
        // Whatever drainTo leaves, such as native events while the flag is off or input events
        // still awaiting a hybrid partner, is logged and dropped.
        drainTo(pending);
        if (!hasNoEvents()) {
            LOGGER.log('w', "synchronizer contains %d unsynced events which will " +
                            "be cleared due to hard reset request",
                    getUnsyncedCount());
            nativeEvents.clear();
            hybridEvents.clear();
        }
    }

    public final boolean hasOnlyNative() {
        // True only when hybridEvents is empty and nativeEvents is not.
        return !hybridEvents.isEmpty() ? false : !nativeEvents.isEmpty();
    }

    public final boolean hasNoEvents() {
        return nativeEvents.isEmpty() && hybridEvents.isEmpty();
    }

    public static int weightOf(EventInfo event) {
        final SizedBytes src = event.getSourceEvent();
        int tag = 0;
        if (null != src) {
            tag = src.getTag();
        }
        // An event without a source event counts as tag 0 and weighs exactly 1400.
        return BASE_WEIGHT + tag;
    }

    public final boolean isZoomOrScroll(final ActionType type) {
        return ActionType.ZoomIn == type ||
                ActionType.ZoomOut == type ||
                ActionType.Scroll == type;
    }

    public final boolean isPendingMatch(final EventInfo evt) {
        // Event is flagged both hybrid and web:
        return EventInfo.FLAG_HYBRID_WEB == (evt.getFlags() & EventInfo.FLAG_HYBRID_WEB) &&
                ActionType.isInput(evt.getActionType());
    }

    public final boolean isNavigationEvent(final EventInfo event) {
        final ActionType actionType = event.getActionType();
        // Back counts as navigation here whatever ActionType.isNavigation says about it.
        return ActionType.isNavigation(actionType) ||
                ActionType.Back == actionType;
    }

    public final EventInfo findNativeMatch(final EventInfo event) {
        final ActionType type = event.getActionType();
        // A negative hybrid start time is only logged; matching still runs and picks the native
        // start closest to that value.
        if (event.getStartTime() < 0) {
            LOGGER.log('w', "No start time for hybrid event %s, can't look for matching native event", event);
        }
        long currentTimestampMillis = event.getStartTime();
        for (final EventInfo raw : nativeEvents) {
            if (matchesType(type, raw.getActionType())) {
                long nativeTimestampMillis = raw.getStartTime();
                if (nativeTimestampMillis < 0) {
                    LOGGER.log('w', "No start time for native event %s, can't be used for matching to hybrid event", raw);
                }
                else
                {
                    matches.add(raw);
                }
            }
        }
        if (matches.isEmpty()) {
            return null;
        }
        // The smallest absolute gap wins, and the strict comparison keeps the earlier-queued
        // candidate on ties; with a hybrid at 1000 ms and natives at 900 and 1080 ms, the gaps are
        // 100 and 80, so 1080 wins.
        EventInfo bestMatch = matches.get(0);
        for (int i = 1; i < matches.size(); ++i) {
            final EventInfo match = matches.get(i);
            long delta = Math.abs(currentTimestampMillis - match.getStartTime());
            if (delta < Math.abs(currentTimestampMillis - bestMatch.getStartTime())) {
                bestMatch = match;
            }
        }
        matches.clear();
        return bestMatch;
    }

    public final boolean matchesType(final ActionType targetType, final ActionType possibleType) {
        // Asymmetric: a hybrid Tap may pair with a native LongPress, but a hybrid LongPress pairs
        // only with a native LongPress.
        return targetType == possibleType ||
                targetType == ActionType.Tap && possibleType == ActionType.LongPress;
    }

    public final void mergeEvent(EventInfo src, EventInfo dest, boolean mergePayloadSourceEvent) {
        // src is the native event and dest the hybrid one that is delivered; dest takes src's
        // start time and action type, so a Tap matched to a LongPress becomes a LongPress, and
        // setViewData throws if src has no view data.
        dest.setStartTime(src.getStartTime());
        dest.setActionType(src.getActionType());
        dest.setViewData(src.getViewData());
        dest.setViewModel(src.getViewModel());
        // Rebuilt after the action type is copied, so the builder receives the native type and
        // dest as both event and owner.
        if (dest.getSensorData() instanceof EventBuilder) {
            dest.setSensorData(EventBuilder.from((EventBuilder) dest.getSensorData()).
                    withActionType(dest.getActionType()).
                    withEvent(dest).
                    withOwner(dest).
                    build());
        }
        if (src.isFinished()) {
            dest.markFinished();
        }
        if (mergePayloadSourceEvent) {
            if (null != src.getSourceEvent()) {
                dest.setSourceEvent(src.getSourceEvent());
                // resolved is set only when a source event was actually copied.
                dest.markResolved();
            }
        }
    }
}
