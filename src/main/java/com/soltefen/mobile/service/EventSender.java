package com.soltefen.mobile.service;

import com.soltefen.mobile.dispatch.BaseEventRequest;
import com.soltefen.mobile.dispatch.EventRequest;

public interface EventSender extends EventRequest {

    BaseEventRequest getConfigSource(int executionMode);

    EventRequest getEventSource(int executionMode);
}
