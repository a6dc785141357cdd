package com.soltefen.mobile.masking;

import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.FeatureSource;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.ActionPayload;
import com.soltefen.mobile.session.ValueSink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Process the event information
 * 1. Check if customEvents are enabled
 * 2. Check if the event needs to be ignored by the event black list
 * 3. Prepare the custom event data
 */
public class CustomEventProcessor extends EventProcessor implements FeatureSource {
    public static final Logger logger = LogFactory.getLogger(CustomEventProcessor.class);
    /**
     * Sentinel that marks a value whose conversion failed. It is compared by identity (==), so it
     * can never be confused with a real value or with null, and it is never put into the prepared
     * data.
     */
    public static final Object discardMarker = new Object();

    /**
     * A sink for errors
     */
    public final ValueSink errorReporter;

    /**
     * A collection of event names that will not be logged/submitted.
     */
    public Collection<String> excludedEvents;

    /**
     * indicates if adding the custom events to the payload is enabled/disabled
     * When disabled, custom events will be skipped.
     */
    public boolean customEventsEnabled;

    /**
     * Build the processor.
     *
     * @param errorReporter a sink for error values.
     */
    public CustomEventProcessor(ValueSink errorReporter) {
        this.errorReporter = errorReporter;
        // Starts as an empty set, so process can call contains before load has run.
        excludedEvents = Collections.emptySet();
    }

    /**
     * Discard blacklisted custom event
     *
     * @param event  the generated event
     * @param method trigger method
     * @return Discard when the event is skipped, Processed otherwise.
     */
    @Override
    public ProcessResult process(EventInfo event, EventType method) {
        String customName = event.getCustomName();
        logger.log('d', "On User Custom event : name : %s", customName);

        // The enabled flag is checked before the exclude list, so when custom events are disabled
        // every event is discarded, whatever its name.
        if (!customEventsEnabled) {
            logger.log('d', "Custom events have been disabled by the server");
            return ProcessResult.Discard;
        }

        if (excludedEvents.contains(customName)) {
            logger.log('w', "Discarding event %s as it is black listed by configuration", customName);
            return ProcessResult.Discard;
        }

        Map<String, Object> customData = event.getCustomData();
        Map<String, Object> preparedData = null;
        // Null custom data is passed on as a null map, not as an empty one.
        if (customData != null) {
            preparedData = convertDictionary(customData);
        }
        event.setActionEvent(new ActionPayload(event.getCustomName(), event.getCustomType(), preparedData));

        return ProcessResult.Processed;
    }

    /**
     * Nested collections and maps are converted recursively. Returns null for null, discardMarker
     * when toString fails, and otherwise the value itself or its string form. Collections and maps
     * are checked before isSupportedType because java.util classes would pass its "java." package
     * test unchanged.
     */
    public final Object convertValue(String key, Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Collection) {
            return convertCollection(key, (Collection) value);
        } else if (value instanceof Map) {
            return convertDictionary((Map<String, Object>) value);
        } else if (!isSupportedType(value)) {
            String strVal = safeToString(value);
            if (strVal == null) {
                return discardMarker;
            } else {
                return strVal;
            }
        } else {
            return value;
        }
    }

    /**
     * Prepare collection values.
     * Loops over the list of values and excludes unwanted values from the collection
     *
     * @param key   the associated key for the collection.
     * @param value the collection itself.
     * @return the list representing the collection, possibly with removed values.
     */
    public final Collection<Object> convertCollection(String key, Collection value) {
        // Always returns an ArrayList, so a Set comes back as a list. Nested elements are reported
        // under the parent key.
        List<Object> convertedList = new ArrayList<Object>();
        int i = 0;
        for (Object entry : value) {
            Object v = convertValue(key, entry);
            if (v == null) {
                // i counts input positions, including dropped ones, so reported positions match
                // the source. For example, key "items" at position 2 reports as
                // "CustomEvent_Collection_items_2".
                errorReporter.write("CustomEvent_Collection_" + key + '_' + i, String.format(Locale.US, "Error value on key: %s position %d is NULL! Discarding the entry", key, i));
            } else if (v == discardMarker) {
                errorReporter.write("CustomEvent_Collection_" + key + '_' + i, String.format(Locale.US, "Error parsing CustomEvents value on key: %s position %d, discarding entry", key, i));
            } else {
                convertedList.add(v);
            }
            i++;
        }
        return convertedList;
    }

    /**
     * Prepare Map values.
     *
     * @param dict the dictionary to reset unsupported values for.
     * @return <code>Map</code> with discarded values removed
     */
    public final Map<String, Object> convertDictionary(Map<String, Object> dict) {
        String key;
        // Builds a new HashMap, so the order of the input map is not kept.
        HashMap<String, Object> preparedMap = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : dict.entrySet()) {
            key = entry.getKey();
            Object value = entry.getValue();
            value = convertValue(key, value);
            // Null values and failed conversions are dropped, with one error written for each
            // under "CustomEvent_Dictionary_" plus the key.
            if (value == null) {
                errorReporter.write("CustomEvent_Dictionary_" + key, String.format(Locale.US, "Error value on key: %s is NULL! Discarding the entry", key));
            } else if (value == discardMarker) {
                errorReporter.write("CustomEvent_Dictionary_" + key, String.format(Locale.US, "Error parsing CustomEvents value on key: %s, discarding entry", key));
            } else {
                // Add value only if its valid
                preparedMap.put(key, value);
            }
        }
        return preparedMap;
    }

    /**
     * Load the custom event settings from the configuration.
     *
     * @param config for the relevant App.
     */
    @Override
    public void load(ConfigNode config) {
        // When the flag is absent, custom events are enabled.
        customEventsEnabled = config.getOrDefault("customEventsEnabled", true);

        Collection<Map<String, String>> excludes = config.subConfig("events").getCollectionOrDefault("exclude", Collections.<Map<String, String>>emptySet());
        Set<String> eventNames = new HashSet<String>();
        // Each exclude entry is a map. Entries without "eventName" are ignored.
        for (Map<String, String> exclude : excludes) {
            String eventName = exclude.get("eventName");
            if (eventName != null) {
                eventNames.add(eventName);
            }
        }
        // The set is replaced on every load, so names from an earlier config do not carry over.
        if (!eventNames.isEmpty()) {
            excludedEvents = eventNames;
        } else {
            excludedEvents = Collections.emptySet();
        }
    }

    /**
     * @param value     to check
     * @return <code>True</code> If the given <code>value</code> is of a supported type, <code>False</code> otherwise
     */
    public final boolean isSupportedType(Object value) {
        try {
            // Any class in a package whose name starts with "java." counts as supported and is
            // passed through unchanged. If the package lookup throws, for example because
            // getPackage() returned null, the value is treated as unsupported.
            if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof String || value.getClass().getPackage().getName().startsWith("java.")) {
                return true;
            }

        } catch (Exception ignored) {
        }
        logger.log('e', "Class %s is a custom unsupported class as event parameters", value.getClass().getSimpleName());
        return false;
    }

    /**
     * Returns null when toString throws. convertValue turns that null, or a toString that returns
     * null, into discardMarker.
     */
    public final String safeToString(Object fallback) {
        try {
            return fallback.toString();
        } catch (Exception e) {
            logger.log('e', "Exception when attempting toString a param object", e);
            return null;
        }
    }

    @Override
    public Collection<Integer> getRatios() {
        return ConfigNode.FEATURE_RATIOS;
    }
}
