/*
 * Keeps a time-indexed record of recent UI activity and uses it to enrich later events. Screen,
 * touch, view and key events store their action, page and view attributes in the shared
 * TimedEventCache under record kinds. Custom, PayLoad and Crash events look up the record the
 * cache finds closest to their start time and, when one exists, receive it as a MapPayload. Every
 * event type returns Processed, so the chain always continues.
 */
package com.soltefen.mobile.masking;

import android.text.TextUtils;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.events.EventHandler;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.events.TimedEventCache;
import com.soltefen.mobile.payload.MapPayload;
import com.soltefen.mobile.viewtree.ViewInfo;

import java.util.HashMap;
import java.util.Map;

public class EventReporter extends EventProcessor {

    public final TimedEventCache recorder;

    public EventReporter(TimedEventCache recorder) {
        this.recorder = recorder;
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventHandler.EventType eventType) {
        switch (eventType) {
            case AppBackground:
            case Activity:
            case Fragment:
            case Dialog:
            case Tilt:
                // Screen-level events are stored under all three kinds. buildEventAttributes is
                // called once per add, so each record owns a separate map.
                recorder.add(EventType.custom, buildEventAttributes(eventInfo), eventInfo.getStartTime());
                recorder.add(EventType.crashReport, buildEventAttributes(eventInfo), eventInfo.getStartTime());
                recorder.add(EventType.rawCapture, buildEventAttributes(eventInfo), eventInfo.getStartTime());
                break;
            case Touch:
            case View:
            case Key:
                // Interaction events are not stored under the custom kind, so Custom lookups made
                // through this class cannot match them.
                recorder.add(EventType.crashReport, buildEventAttributes(eventInfo), eventInfo.getStartTime());
                recorder.add(EventType.rawCapture, buildEventAttributes(eventInfo), eventInfo.getStartTime());
                break;
            case Custom:
                // ignore layout snapshot
                if (null == eventInfo.getLayout()) {
                    Map<String, Object> attributes = recorder.findClosest(EventType.custom, eventInfo.getStartTime());
                    if (null != attributes) {
                        eventInfo.setPayload(new MapPayload(attributes));
                    }
                }
                break;
            case PayLoad:
                Map<String, Object> hybrid = recorder.findClosest(EventType.rawCapture, eventInfo.getStartTime());
                if (null != hybrid) {
                    eventInfo.setPayload(new MapPayload(hybrid));
                }
                break;
            case Crash:
                Map<String, Object> crashMap = recorder.findClosest(EventType.crashReport, eventInfo.getStartTime());
                if (null != crashMap) {
                    eventInfo.setPayload(new MapPayload(crashMap));
                }
                break;
        }

        return ProcessResult.Processed;
    }

    /**
     * getActionType() and getScreen() are dereferenced without checks, so both must be non-null.
     * View fields are added only when non-empty; for example, a view with id "btn" and an empty
     * tag and selector yields only action, applicationPage and componentId.
     */
    public Map<String, Object> buildEventAttributes(EventInfo event) {
        final Map<String, Object> attributesMap = new HashMap<>();
        attributesMap.put("action", event.getActionType().toString());
        attributesMap.put("applicationPage", event.getScreen().getName());
        final ViewInfo view = event.getContext();
        if (null != view) {
            final String viewId = view.getId();
            if (!TextUtils.isEmpty(viewId)) {
                attributesMap.put("componentId", viewId);
            }
            final String visualName = view.getTag();
            if (!TextUtils.isEmpty(visualName)) {
                attributesMap.put("visualName", visualName);
            }
            final String selector = view.getSelector();
            if (!TextUtils.isEmpty(selector)) {
                attributesMap.put("selector", selector);
            }
        }
        return attributesMap;
    }
}
