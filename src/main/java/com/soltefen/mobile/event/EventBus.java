package com.soltefen.mobile.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries what happens in the app (errors, screens, focus, custom events...) to the parts that subscribed
 * to its kind, on the thread that dispatches it.
 */
public class EventBus {

    public enum EventKind {
        Error, ActivityLoaded, DialogPopup, StartScreenName, Custom, PageUnload, PayLoad, Debug, Background,
        DomBlob, Stats, ViewFocusedChanged, WebViewEvent
    }

    public interface EventListener {
        void onEvent(EventInfo eventInfo);
    }

    public final Map<EventKind, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public void subscribe(EventKind kind, EventListener listener) {
        List<EventListener> forKind = listeners.get(kind);
        if (forKind == null) {
            listeners.putIfAbsent(kind, new CopyOnWriteArrayList<EventListener>());
            forKind = listeners.get(kind);
        }
        forKind.add(listener);
    }

    public void dispatch(EventKind kind, EventInfo eventInfo) {
        List<EventListener> forKind = listeners.get(kind);
        if (forKind == null) {
            return;
        }
        if (eventInfo.getEventType() == null) {
            eventInfo.setEventType(kind);
        }
        for (EventListener listener : forKind) {
            listener.onEvent(eventInfo);
        }
    }
}
