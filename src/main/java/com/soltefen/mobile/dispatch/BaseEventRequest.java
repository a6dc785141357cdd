package com.soltefen.mobile.dispatch;

import android.content.Context;

import com.soltefen.mobile.events.EventConfig;
import com.soltefen.mobile.service.ConfigRequest;
import com.soltefen.mobile.service.ServiceRequest;

import java.util.List;

public abstract class BaseEventRequest<D extends EventConfig> implements EventRequest<D> {
    public ConfigRequest transport;
    public Context context;

    public BaseEventRequest(Context context, ConfigRequest transport) {
        this.transport = transport;
        this.context = context;
    }

    /**
     * Send the Events to the server
     * @param request contains collection of events {D extends EventConfig} to send to server
     * @return the result of the dispatch
     */
    @Override
    public DispatchResult submit(ServiceRequest<D> request) {
        // Passes the request's event list straight to the subclass.
        return submitEvents(request.getData());
    }

    public abstract DispatchResult submitEvents(List<D> events);

    /**
     * An interrupt ends the pause early and is swallowed; callers carry on as if the full pause
     * had passed.
     */
    public void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
