package com.soltefen.mobile.masking;

import com.soltefen.mobile.viewelement.ServiceLocator;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.events.EventHandler.EventType;
import com.soltefen.mobile.events.EventInfo;
import com.soltefen.mobile.window.EventRecorder;

public class StatsProcessor extends EventProcessor {

    public final EventRecorder statsCollector;

    public StatsProcessor(ServiceLocator serviceLocator) {
        super(serviceLocator);
        statsCollector = (EventRecorder) serviceLocator.getService(34);
    }

    @Override
    public ProcessResult process(EventInfo eventInfo, EventType eventType) {
        if (eventType != EventType.Debug) {
            DeviceInfo deviceInfo = (DeviceInfo) context.getService(13);
            if (eventInfo.getTrackingInfo() != null) {
                deviceInfo.setConnection(eventInfo.getTrackingInfo());
            }
            eventInfo.putAttribute("statsData", statsCollector.getStats());
        }
        return ProcessResult.Processed;
    }
}
