/*
 * Keeps recent timestamped payloads for a fixed set of event types and finds, for a given time,
 * the payload recorded closest before it. Buffers exist only for rawCapture, crashReport and
 * custom; other types are ignored by add and give null from findClosest. Reads and writes of
 * buffer contents are serialized on lock, while the map itself is filled once in the constructor.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.util.CircularBuffer;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class TimedEventCache {

    public final Object lock = new Object();
    public final Map<EventType, List<TimedEntry>> bufferByType = new EnumMap<>(EventType.class);

    public TimedEventCache() {
        Collection<EventType> eventTypes = Arrays.asList(EventType.rawCapture, EventType.crashReport, EventType.custom);
        initBuffers(eventTypes);
    }

    public Map<String,Object> findClosest(EventType type, long timestamp){
        List<TimedEntry> events = bufferByType.get(type);

        if(events == null || events.isEmpty()) {
            return null;
        }

        Map<String, Object> result = null;
        // Starting delta at timestamp means only entries with a timestamp above 0 and not after
        // the query can match; at 1000 with entries at 400, 900 and 1100 the gaps are 600, 100 and
        // -100, so the payload at 900 is returned, and on equal gaps the earlier-listed entry
        // wins.
        long delta = timestamp;
        synchronized (lock) {
            for (TimedEntry event : events) {
                if(event != null){
                    long difference = timestamp - event.getTimestamp();
                    if(difference < delta && difference >= 0) {
                        delta = difference;
                        result = event.getPayload();
                    }
                }
            }
        }

        return result;
    }

    public void add(EventType type, Map<String, Object> data, long timestamp) {
        List<TimedEntry> events = bufferByType.get(type);
        if(events == null) {
            return;
        }

        TimedEntry timedEntry = new TimedEntry(timestamp, data);
        synchronized (lock) {
            events.add(timedEntry);
        }
    }

    public final void initBuffers(Collection<EventType> eventTypes) {
        for (EventType eventType : eventTypes) {
            List<TimedEntry> buffer = new CircularBuffer<>(10, TimedEntry.class);
            bufferByType.put(eventType, buffer);
        }
    }

    public static class TimedEntry {
        public final long timestamp;
        public final Map<String, Object> payload;

        public TimedEntry(long timestamp, Map<String, Object> payload) {
            this.timestamp = timestamp;
            this.payload = payload;
        }

        public Map<String, Object> getPayload() {
            return payload;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
