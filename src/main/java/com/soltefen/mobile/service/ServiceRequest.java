package com.soltefen.mobile.service;

import com.soltefen.mobile.events.EventConfig;

import java.util.List;

/**
 * Represents a work request to the service.
 */
public class ServiceRequest<D extends EventConfig> {

    public final int requestType;
    public final List<D> data;

    /**
     * Holds events for request 5, which RequestDispatcher.sendEvents passes in process. One value
     * is shared by all requests, and the last write wins.
     */
    public static List<? extends EventConfig> sharedEvents;

    public ServiceRequest(int requestType) {
        // Creates a request that carries no data.
        this(requestType, null);
    }

    public ServiceRequest(int requestType, List<D> data) {
        super();
        this.requestType = requestType;
        this.data = data;
    }

    public List<D> getData() {
        return data;
    }

    public int getRequestType() {
        return requestType;
    }


}
